// The start's Robolectric shadow of libcore.io.Linux (android.system.Os underneath): Robolectric opens paths with
// RandomAccessFile, which cannot open a directory; this opens directories read-only as the phone does, so that
// fstat, fsync of a directory (made durable through the JVM's FileChannel.force) and close work on it.
package com.ixvitor.pos.start

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowPosLinux : ShadowLinux() {
  @Implementation
  override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
    if (!File(path).isDirectory) return super.open(path, flags, mode)
    if (flags and OsConstants.O_ACCMODE != OsConstants.O_RDONLY) throw ErrnoException("open", OsConstants.EISDIR)
    val descriptor = FileDescriptor()
    directories[descriptor] = path to FileChannel.open(File(path).toPath(), StandardOpenOption.READ)
    return descriptor
  }

  @Implementation
  override fun fstat(fd: FileDescriptor): StructStat = directories[fd]?.let { stat(it.first) } ?: super.fstat(fd)

  @Implementation
  protected fun fsync(fd: FileDescriptor) {
    directories[fd]?.second?.force(true)
  }

  @Implementation
  protected fun close(fd: FileDescriptor) {
    directories.remove(fd)?.second?.close()
  }

  companion object {
    private val directories = ConcurrentHashMap<FileDescriptor, Pair<String, FileChannel>>()
  }
}
