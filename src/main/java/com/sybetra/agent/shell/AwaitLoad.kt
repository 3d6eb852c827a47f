package com.sybetra.agent.shell

import kotlinx.coroutines.CompletableDeferred

// Awaits the page load signal.
internal suspend fun awaitLoad(waiter: CompletableDeferred<Unit>) = waiter.await()
