package com.sybetra.agent.shell

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

// Awaits the answer of one in-flight iframe round trip.
internal suspend fun awaitCallWithAnswer(waiter: CompletableDeferred<JSONObject>): JSONObject =
    waiter.await()
