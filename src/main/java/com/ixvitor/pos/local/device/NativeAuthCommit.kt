/*
 * Syncs the file, finishes the rename, then syncs the directory in that order, and throws
 * AUTH_STATE_NOT_DURABLE unless the read-back matches expected.
 */
package com.ixvitor.pos.local.device

object NativeAuthCommit {
    fun commit(
        syncFile: () -> Unit,
        finishRename: () -> Unit,
        syncDirectory: () -> Unit,
        readBack: () -> String?,
        expected: String?
    ) {
        syncFile()
        finishRename()
        syncDirectory()
        if (readBack() != expected) error("AUTH_STATE_NOT_DURABLE")
    }
}
