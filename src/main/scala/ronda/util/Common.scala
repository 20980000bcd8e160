/*
 * Small helpers for wall-clock milliseconds, printed stack traces as text, and unique names.
 */
package ronda.util

import java.io.{PrintWriter, StringWriter}

import java.util.UUID

object Common {

  def now = System.currentTimeMillis()
  
  def getStackTraceAsString(t: Throwable): String = {
    val sw = new StringWriter
    t.printStackTrace(new PrintWriter(sw))
    sw.toString
  }

  /**
   * The random UUID suffix keeps repeated names from clashing.
   */
  def randomName(baseName: String) = baseName + "-" + UUID.randomUUID()
  
}
