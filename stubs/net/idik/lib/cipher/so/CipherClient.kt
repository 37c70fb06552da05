/*
 * Stand-in for the cipher.so library's CipherClient, which is not served: the real class keeps the
 * app's server addresses hidden. This one answers the address of the local mask server stand-in
 * (stubs/MaskServer.java), taken from the system property "mask.server".
 */
package net.idik.lib.cipher.so

object CipherClient {

    /**
     * Read on every call, unlike the real fixed addresses.
     */
    private fun server(): String = System.getProperty("mask.server", "http://localhost:8411/")

    fun getMyPath(): String = server()

    fun getImagePath(): String = server() + "images/"
}
