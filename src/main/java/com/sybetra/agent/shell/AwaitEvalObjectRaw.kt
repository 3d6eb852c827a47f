package com.sybetra.agent.shell

import kotlinx.coroutines.CompletableDeferred

// Awaits the raw string result of a JS object evaluation.
internal suspend fun awaitEvalObjectRaw(waiter: CompletableDeferred<String?>): String? = waiter.await()
