package com.sybetra.agent.shell

import kotlinx.coroutines.CompletableDeferred

// Awaits the raw string result of the marketplace search call.
internal suspend fun awaitMarketplaceSearchRaw(waiter: CompletableDeferred<String?>): String? =
    waiter.await()
