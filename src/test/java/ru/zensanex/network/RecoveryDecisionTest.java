/*
 * Checks HostWebRtcSession.recoveryDecision. "room_not_found" and "unauthorized" give RECREATE at
 * 0 and 4 attempts; at 5 they give DEGRADE when the flag is true and GIVE_UP when false. An
 * unknown reason gives RETRY even at 9.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RecoveryDecisionTest {
    @Test
    void aDroppedRoomIsRecreatedUntilTheBudgetIsUsedThenDegradesOrGivesUp() {
        assertEquals(HostWebRtcSession.Recovery.RECREATE, HostWebRtcSession.recoveryDecision("room_not_found", false, 0));
        assertEquals(HostWebRtcSession.Recovery.RECREATE, HostWebRtcSession.recoveryDecision("unauthorized", true, 4));
        assertEquals(HostWebRtcSession.Recovery.DEGRADE, HostWebRtcSession.recoveryDecision("room_not_found", true, 5));
        assertEquals(HostWebRtcSession.Recovery.GIVE_UP, HostWebRtcSession.recoveryDecision("unauthorized", false, 5));
        assertEquals(HostWebRtcSession.Recovery.RETRY, HostWebRtcSession.recoveryDecision("unknown", false, 9));
    }
}
