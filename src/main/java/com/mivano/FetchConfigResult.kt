/*
 * Wraps the repository config fetch so that any thrown exception comes back as a failed Result.
 */
package com.mivano

internal suspend fun MainActivity.fetchConfigResult(uuid: String, normalized: String): Result<String> =
    runCatching { repository.getConfig(uuid, normalized) }
