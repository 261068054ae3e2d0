// Stand-in for the runtime of the tool that hid this project's strings:
// it decodes nothing and gives the bytes back as they stand.
package com.darket.dexun.wifi

object IILLillIlILliLIlIiLllIIiLiIlILLIILiLIIil {
    fun iLIIiLlLLlIIlIiiiLlLlLliiLiIliiIiliiilL(data: ByteArray, key: ByteArray): String = String(data)
}
