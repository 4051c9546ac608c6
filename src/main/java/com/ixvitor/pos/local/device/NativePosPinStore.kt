package com.ixvitor.pos.local.device

import android.content.Context
import org.json.JSONObject

/**
 * The PIN record of one operator slot (by default the current one), sealed like NativeAuthStore:
 * AES-GCM under a keystore key with the package and slot bound in as associated data.
 */
class NativePosPinStore(
  context: Context,
  profileSlot: String = NativeOperatorProfiles.slot(context)
) {
  private val file =
    OperatorSealedFile(
      context,
      if (profileSlot == "__legacy__") "native-pos-pin-v1"
      else "operator-profiles-v2/slots/${OperatorProfilePolicy.safeSlot(profileSlot)}/pos-pin",
      if (profileSlot == "__legacy__") "pos-pin|v1" else "pos-pin|v2|$profileSlot"
    )

  fun read(): JSONObject? = file.locked { file.read() }

  /**
   * The block gets the stored record (or null) and returns the next record with a result. The
   * next record is written before the result is returned; if the block throws, nothing is written.
   */
  fun <T> update(block: (JSONObject?) -> Pair<JSONObject, T>): T = file.locked {
    val (next, result) = block(file.read())
    file.write(next)
    result
  }
}
