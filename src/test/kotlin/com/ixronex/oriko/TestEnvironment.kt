/*
 * Prepares the shared environment once per run. The keystore replacement is always installed, but
 * the node stub server is started only when no oriko.server address was given.
 */
package com.ixronex.oriko

import com.ixronex.oriko.stubs.FakeAndroidKeyStore
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Surefire listener (see the pom): before any test, and so before Robolectric creates
 * OrikoApplication, it installs the AndroidKeyStore stand-in and starts stubs/server on a free
 * loopback port, pointing the app at it through the `oriko.server` system property. The server's
 * console goes to the file named by `oriko.server.log`.
 */
class TestEnvironment : RunListener() {
    override fun testRunStarted(description: Description?) {
        FakeAndroidKeyStore.install()
        if (System.getProperty("oriko.server") != null) return
        val dir = File("stubs/server").absoluteFile
        // Dependencies are installed only when node_modules is missing. A non-zero npm exit code
        // fails the run through check.
        if (!File(dir, "node_modules").isDirectory) {
            check(ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor() == 0)
        }
        // Port 0 asks the OS for a free port. The socket is closed at once so that node can bind
        // to that port.
        val port = ServerSocket(0).use { it.localPort }
        // The old log is deleted first, so a listening line from an earlier run cannot end the
        // wait below.
        val log = File("target/stub-server.log").absoluteFile.also { it.delete() }
        val process = ProcessBuilder("node", "server.js").directory(dir)
            .redirectErrorStream(true).redirectOutput(log).apply { environment()["PORT"] = port.toString() }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls the log every 100 ms for up to 20 seconds. If node exits or time runs out, check
        // throws with the log's contents.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!log.readText().contains("listening")) {
            check(process.isAlive && System.nanoTime() < deadline) { "stub server did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
        System.setProperty("oriko.server", "http://127.0.0.1:$port")
        System.setProperty("oriko.server.log", log.path)
    }
}
