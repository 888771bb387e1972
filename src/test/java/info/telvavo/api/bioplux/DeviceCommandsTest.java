/*
 * Drives the non-acquisition commands of BiopluxCommunication over Bluetooth against an installed
 * BiosignalspluxStandIn, checking each reply broadcast in turn. Every test connects first and
 * consumes the DeviceProperties reply. After that, each command's reply is taken strictly in send
 * order through the repliesRead counter. Recorded frames arrive through the OnDataAvailable
 * callback into a shared list, which the replay test compares frame by frame against a replay from
 * the card. Commands covered are battery, clock, schedules, card sessions, BioBrux state and
 * firmware update mode.
 */
package info.telvavo.api.bioplux;

import static info.telvavo.api.Broadcasts.lastState;
import static info.telvavo.api.Broadcasts.sent;
import static info.telvavo.opensignalsmobile.UiFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcelable;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.bioplux.enums.Event;
import info.telvavo.api.bioplux.utils.AcquisitionScheduled;
import info.telvavo.api.bioplux.utils.BioBruxState;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.CommandReplyString;
import info.telvavo.api.bioplux.utils.EventData;
import info.telvavo.api.bioplux.utils.Schedules;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.bioplux.utils.sdCard.Session;
import info.telvavo.api.bioplux.utils.sdCard.SessionInfo;
import info.telvavo.api.bioplux.utils.sdCard.Sessions;
import info.telvavo.api.enums.States;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.standins.BiosignalspluxStandIn;
import info.telvavo.standins.StandIns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device commands the library offers besides acquisition, each answered by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    private static final String MAC = "00:07:80:4D:2E:76";
    private static final String REPLY = "info.telvavo.api.ACTION_COMMAND_REPLY";

    /**
     * Robolectric's application is the context both for the communication and for the broadcasts
     * the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The callback adds frames on the library's thread while waitFor polls the size on the test
     * thread, so a copy-on-write list lets both touch it.
     */
    private final List<BiopluxFrame> frames = new CopyOnWriteArrayList<>();
    private BiosignalspluxStandIn standIn;
    private BiopluxCommunication bioplux;
    /**
     * Index of the next unread ACTION_COMMAND_REPLY broadcast, so each reply() call takes exactly
     * one reply, in order.
     */
    private int repliesRead;

    @Before
    public void setUp() throws Exception {
        standIn = StandIns.install(new BiosignalspluxStandIn(MAC, "biosignalsplux"));
        OnDataAvailable onData = new OnDataAvailable() {
            @Override
            public void onDataAvailable(Parcelable frame) {
                // Only the Parcelable form of the callback is recorded; the raw-array form and
                // loss reports are ignored here.
                frames.add((BiopluxFrame) frame);
            }

            @Override
            public void onDataAvailable(String identifier, int sequence, int[] data, int digitalInput) {
            }

            @Override
            public void onDataLost(String identifier, int nLostFrames) {
            }
        };
        bioplux = new BiopluxCommunicationFactory().getCommunication(TypeOfCommunication.BTH, app, onData, null);
        bioplux.setDataStreamControllerEnabled(false);
    }

    @Test
    public void batteryLevel() throws Exception {
        standIn.setBatteryLevel(2345);
        connect();
        bioplux.getBattery();
        // The level set on the device comes back unchanged in the EventData reply.
        assertEquals(2345, reply(EventData.class).getBatteryLevel());
    }

    @Test
    public void timeSetThenReadBack() throws Exception {
        connect();
        // Times are in seconds, and before is in milliseconds so the elapsed allowance below can
        // be measured.
        long time = 1_700_000_000L, before = System.currentTimeMillis();
        bioplux.setTime(time);
        assertEquals("OK", replyText());
        bioplux.getTime();
        // The reply text is parsed in the JVM's default time zone and reduced to whole seconds.
        long read = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(replyText()).getTime() / 1000;
        // Whole seconds passed since setting, plus one for the truncation, so 1.4 s gives an
        // allowance of 2 and a read of time+2 still passes.
        long elapsed = (System.currentTimeMillis() - before) / 1000 + 1;
        assertTrue(read + " after setting " + time, read >= time && read <= time + elapsed);
    }

    @Test
    public void twoSchedulesAddedListedAndOneDeleted() throws Exception {
        List<Source> first = List.of(new Source(1, 16, (byte) 0x01, 1));
        List<Source> second = List.of(new Source(2, 16, (byte) 0x03, 2), new Source(5, 8, (byte) 0x01, 10));
        connect();
        // Arguments are start time, duration, repeats, repeat period, base frequency and sources;
        // the second schedule uses zero repeat period.
        bioplux.addSchedule(1_900_000_000L, 600, 3, 86_400, 1000f, first);
        assertEquals("OK", replyText());
        bioplux.addSchedule(1_900_500_000L, 60, 1, 0, 500f, second);
        assertEquals("OK", replyText());

        bioplux.getSchedules();
        // The listing must return the schedules in the order they were added.
        List<AcquisitionScheduled> listed = reply(Schedules.class).getAcquisitionScheduledList();
        assertEquals(2, listed.size());
        assertSchedule(listed.get(0), 1_900_000_000L, 600, 3, 86_400, 1000f, first);
        assertSchedule(listed.get(1), 1_900_500_000L, 60, 1, 0, 500f, second);

        // A schedule is deleted by its start time alone, and only the first one has this start
        // time.
        bioplux.deleteSchedule(1_900_000_000L);
        assertEquals("OK", replyText());
        bioplux.getSchedules();
        listed = reply(Schedules.class).getAcquisitionScheduledList();
        assertEquals(1, listed.size());
        assertSchedule(listed.get(0), 1_900_500_000L, 60, 1, 0, 500f, second);
    }

    @Test
    public void recordedSessionListedReplayedAndErased() throws Exception {
        connect();
        // Acquisition writes to the card as well, so the frames streamed now are what the session
        // replay must reproduce.
        bioplux.start(1000f, List.of(new Source(1, 16, (byte) 0x01, 1), new Source(2, 16, (byte) 0x01, 1)));
        assertEquals("OK", replyText());
        // Waiting for at least 1000 frames puts more than ten blocks on the card, so the replay
        // needs two reads.
        waitFor(() -> frames.size() >= 1000); // more than ten blocks on the card: two reads
        bioplux.stop();
        assertEquals("OK", replyText());
        // A snapshot, because frames is cleared before the replay.
        List<BiopluxFrame> recorded = new ArrayList<>(frames);

        bioplux.getSessions();
        List<Session> sessions = reply(Sessions.class).getSessionList();
        assertEquals(1, sessions.size());
        SessionInfo info = sessions.get(0).getSessionInfo();
        // The session info must count exactly the frames streamed before stop, and keep the 1000
        // Hz base frequency.
        assertEquals(recorded.size(), info.getnFrames());
        assertEquals(1000f, info.getBaseFreq(), 0);

        frames.clear();
        // Replay takes the first block address plus one, the session's data-block count and its
        // frame count.
        bioplux.replaySDCardSession(sessions.get(0).getFirstBlockAddress() + 1, info.getnDataBlocks(), info.getnFrames());
        assertEquals("OK", replyText());
        // Replay completion is signalled only by the SESSION_REPLAY_ENDED event broadcast, not by
        // a command reply.
        waitFor(() -> sent("info.telvavo.api.ACTION_EVENT_AVAILABLE").stream()
                .anyMatch(intent -> intent.getSerializableExtra("info.telvavo.api.EXTRA_EVENT") == Event.SESSION_REPLAY_ENDED));
        // Same count, then the same sequence and analog values at every index, so frames must not
        // be dropped, duplicated or reordered.
        assertEquals(recorded.size(), frames.size());
        for (int i = 0; i < recorded.size(); i++) {
            assertEquals(recorded.get(i).getSequence(), frames.get(i).getSequence());
            assertArrayEquals(recorded.get(i).getAnalogData(), frames.get(i).getAnalogData());
        }

        bioplux.eraseSDCardSessions();
        assertEquals("OK", replyText());
        bioplux.getSessions();
        // With the card erased, the session listing replies with plain text instead of a Sessions
        // object.
        assertEquals("NO SESSIONS", replyText());
    }

    @Test
    public void bioBruxStateRead() throws Exception {
        // The five flags map, in order, to electrode connected, leads on, in calibration,
        // calibration good and in acquisition, as asserted below.
        standIn.setVersion(2, 21, 0x0310).setBioBruxState(true, false, true, true, false); // an OPENBANPLUX2
        connect();
        bioplux.getBioBruxState();
        BioBruxState state = reply(BioBruxState.class);
        assertTrue(state.isElectrodeConnected());
        assertFalse(state.isAreLeadsOn());
        assertTrue(state.isInCalibration());
        assertTrue(state.isWasCalibrationGood());
        assertFalse(state.isInAcquisition());
    }

    @Test
    public void updateModeEnteredAndLeft() throws Exception {
        connect();
        // Enters update mode, in which raw byte chunks are accepted and answered with OK.
        bioplux.update();
        assertEquals("OK", replyText());
        bioplux.sendByteArray(new byte[]{0x12, 0x34, 0x56});
        assertEquals("the unit took the piece of firmware", "OK", replyText());

        // Dropping the link makes the library broadcast DISCONNECTED, which must be seen before
        // firmwareUpdated is called.
        standIn.dropConnection(); // it restarts with its new firmware
        waitFor(() -> lastState() == States.DISCONNECTED);
        bioplux.firmwareUpdated();
        // out of update mode, a new connection reads the device properties again
        connect();
    }

    /**
     * Sources are compared through their string forms.
     */
    private void assertSchedule(AcquisitionScheduled schedule, long start, long duration, int repeats, long period,
                                float baseFreq, List<Source> sources) {
        assertEquals(start, schedule.getStartTime());
        assertEquals(duration, schedule.getDuration());
        assertEquals(repeats, schedule.getnRepeats());
        assertEquals(period, schedule.getRepeatPeriod());
        assertEquals(baseFreq, schedule.getBaseFreq(), 0);
        assertEquals(sources.toString(), schedule.getSources().toString());
    }

    private void connect() throws Exception {
        bioplux.connect(MAC);
        // The DeviceProperties reply is consumed here so that later reply() calls start at the
        // first command's reply.
        reply(DeviceProperties.class);
    }

    /**
     * The next command reply broadcast, which must be a T.
     */
    private <T> T reply(Class<T> type) throws InterruptedException {
        // Blocks until a reply beyond those already read has been broadcast.
        waitFor(() -> sent(REPLY).size() > repliesRead);
        Parcelable reply = sent(REPLY).get(repliesRead++).getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
        // A reply of the wrong type fails with a message naming both the reply and the expected
        // type.
        assertTrue(reply + " is no " + type.getSimpleName(), type.isInstance(reply));
        return type.cast(reply);
    }

    private String replyText() throws InterruptedException {
        return reply(CommandReplyString.class).getCommandReply();
    }
}
