/*
 * Tests the ronda.util helpers: actor discovery with IdentifyActors and the Common string helpers.
 */
package ronda.util

import scala.concurrent.duration._

import akka.actor.Props
import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.Test

import ronda.ActorTest
import ronda.util.Api.ActorsFound

class UtilTest extends ActorTest {

  @Test def identifyActorsFindsActorsAfterTheirParent(): Unit = {
    system.actorOf(Props.empty, "made")
    val probe = TestProbe()
    IdentifyActors.run(system, probe.ref, 1)
    // Paths drop the address part, so the created actor appears as /user/made.
    val paths = probe.expectMsgType[ActorsFound](10.seconds).actors.map(_.path.toStringWithoutAddress)
    val user = paths.indexOf("/user")
    // The child must be listed after its parent /user; the full list is shown if the assertion
    // fails.
    assertTrue(paths.toString, user >= 0 && paths.indexOf("/user/made") > user)
  }

  @Test def commonHelpers(): Unit = {
    val trace = Common.getStackTraceAsString(new IllegalStateException("boom"))
    assertTrue(trace.contains("java.lang.IllegalStateException: boom"))
    val (first, second) = (Common.randomName("base"), Common.randomName("base"))
    // Two calls with the same base must give different names, both starting with the base.
    assertNotEquals(first, second)
    assertTrue(first.startsWith("base") && second.startsWith("base"))
  }
}
