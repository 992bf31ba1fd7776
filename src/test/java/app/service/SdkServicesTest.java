/*
 * Drives the SDK's bound services with raw Binder transactions and checks what they leave behind:
 * events in EventStore, preferences, uploads to a local DataServer, and job results and listeners
 * in the result handler. Before each test, setUp binds a fresh SurveyService and
 * SynchronousService. It also empties the event store and clears the data URL, so a sync has no
 * endpoint unless a test sets one. The static transact helper writes the interface token and then
 * the arguments in the order given, so that order must match what each transaction code reads.
 * UiUpdaterServiceTest reuses transact.
 */
package app.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.raltatia.datacollection.internal.SurveyService;
import com.raltatia.datacollection.internal.SynchronousService;
import com.raltatia.sdk.data.task.TaskSdkService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.job.JobResult;
import app.result.ResultHandler;
import app.sync.ApiKeyException;
import app.sync.ClientConfig;
import app.sdk.core.common.ServiceLocator;
import app.sync.SyncException;
import app.task.store.JobResultRepository;
import sdk.core.app.AppContext;
import sdk.core.app.measurement.device.DeviceInfoProvider;
import sdk.core.app.measurement.state.EventStore;
import sdk.core.app.prefs.SdkPreferences;
import server.DataServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {
    /**
     * These descriptors are written as the interface token at the head of every parcel sent to the
     * matching binder.
     */
    static final String SURVEY = "com.raltatia.datacollection.internal.ISurveyInterface";
    static final String SYNC = "com.raltatia.datacollection.internal.ISynchronousInterface";
    static final String RESULTS = "com.raltatia.sdk.data.task.JobResultTestIBinder";
    // 16 bytes of IV and 4 of data: no AES block, so it cannot decrypt
    static final String BAD_KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    IBinder survey;
    IBinder sync;

    /**
     * Runs the service through create and returns the binder from onBind, so the test talks to the
     * object a bound client would get.
     */
    static IBinder bind(Class<? extends Service> service) {
        return Robolectric.buildService(service).create().get().onBind(new Intent());
    }

    /**
     * Supports only Integer, Long and IBinder arguments; a non-null value of any other type fails
     * the IBinder cast with ClassCastException. For example, transact(survey, SURVEY, 1, 0, 1000L)
     * writes the token, int 0 and long 1000. Flags 0 make the call two-way. The reply comes back
     * unread, so callers must call readException before reading a value.
     */
    static Parcel transact(IBinder binder, String descriptor, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (Object arg : args) {
            if (arg instanceof Integer) data.writeInt((Integer) arg);
            else if (arg instanceof Long) data.writeLong((Long) arg);
            else data.writeStrongBinder((IBinder) arg);
        }
        binder.transact(code, data, reply, 0);
        return reply;
    }

    /** The recorded events, oldest first. */
    static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Each row's data column holds one event as JSON text, which is parsed here.
        for (ContentValues row : EventStore.getInstance().getEvents())
            events.add(new JSONObject(row.getAsString("data")));
        return events;
    }

    @Before
    public void setUp() {
        survey = bind(SurveyService.class);
        sync = bind(SynchronousService.class);
        // Deleting everything up to Long.MAX_VALUE empties the store, so each test counts only its
        // own events.
        EventStore.getInstance().deleteUpTo(Long.MAX_VALUE);
        // With a null data URL a sync has nowhere to post; only the upload test sets a URL.
        ClientConfig.ClientConfigHolder.instance.dataUrl = null;
    }

    @Test
    public void placeAnswersAreRecorded() throws Exception {
        // Code 1 takes an answer index and a time. The test expects index 0 to map to INDOORS, 1
        // to OUTDOORS and an unknown index such as 7 to UNKNOWN, with all three still recorded.
        transact(survey, SURVEY, 1, 0, 1000L);
        transact(survey, SURVEY, 1, 1, 2000L);
        transact(survey, SURVEY, 1, 7, 3000L); // no such answer
        List<JSONObject> events = events();
        assertEquals(3, events.size());
        assertEquals("locn-rep-post-speedtest", events.get(0).getString("routine"));
        assertEquals("CORE_X_REPORT", events.get(0).getString("type"));
        assertEquals(1000L, events.get(0).getLong("time"));
        assertEquals("INDOORS", events.get(0).getString("placeType"));
        assertEquals("OUTDOORS", events.get(1).getString("placeType"));
        assertEquals("UNKNOWN", events.get(2).getString("placeType"));
    }

    @Test
    public void surveysAreRecorded() throws Exception {
        // Going through the proxy marshals the arguments as a remote client would. The note "  on
        // the train " is expected trimmed, and an empty note is expected to be left out of the
        // event.
        SurveyApi api = new SurveyApi.Stub.Proxy(survey);
        api.submitSurvey("survey-1", "answer-2", "fast", "  on the train ", 4);
        api.submitSurvey("survey-1", "answer-3", "", "", 0); // no note
        List<JSONObject> events = events();
        assertEquals(2, events.size());
        JSONObject first = events.get(0);
        assertEquals("meteor-qoe", first.getString("routine"));
        assertEquals("answer-2", first.getString("answerId"));
        assertEquals(4, first.getInt("rating"));
        assertEquals("on the train", first.getString("note"));
        assertEquals("answer-3", events.get(1).getString("answerId"));
        assertFalse(events.get(1).has("note"));
    }

    @Test
    public void givesDeviceIdAndStoresAutoExport() throws Exception {
        // Code 1 replies with the device id after the exception header, so readException has to
        // run before readString.
        Parcel reply = transact(sync, SYNC, 1);
        reply.readException();
        assertEquals(DeviceInfoProvider.getInstance().getDeviceId(), reply.readString());
        // Code 5 with 1 or 0 sets autoExport. Each assert uses the opposite default, so it can
        // pass only if the value was actually written.
        transact(sync, SYNC, 5, 1);
        assertTrue(SdkPreferences.Holder.instance.getPrefs().getBoolean("autoExport", false));
        transact(sync, SYNC, 5, 0);
        assertFalse(SdkPreferences.Holder.instance.getPrefs().getBoolean("autoExport", true));
    }

    @Test
    public void syncSendsRecordedEventsToTheDataEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports.
        DataServer server = new DataServer(0);
        try {
            ClientConfig.ClientConfigHolder.instance.dataUrl = server.url();
            transact(survey, SURVEY, 1, 0, 1000L);
            transact(survey, SURVEY, 1, 1, 2000L);
            // setInterval(3) is expected to upload at once with reason 3, the device id and the
            // events in recording order, so index 1 is the 2000 answer. The store is empty
            // afterwards.
            new SynchronousApi.Stub.Proxy(sync).setInterval(3);
            assertEquals(1, server.received.size());
            JSONObject body = new JSONObject(server.received.get(0));
            assertEquals(3, body.getInt("reason"));
            assertEquals(DeviceInfoProvider.getInstance().getDeviceId(), body.getString("deviceId"));
            assertEquals("OUTDOORS", body.getJSONArray("events").getJSONObject(1).getString("placeType"));
            assertTrue(events().isEmpty());

            // Codes 2 and 4 each upload only what was recorded since the last upload. The second
            // post therefore holds the 4000 event, and the third holds only the 5000 one, with the
            // profile id as its reason.
            transact(survey, SURVEY, 1, 0, 4000L);
            transact(sync, SYNC, 2);
            transact(survey, SURVEY, 1, 0, 5000L);
            transact(sync, SYNC, 4); // for the profile
            assertEquals(3, server.received.size());
            assertTrue(server.received.get(1).contains("\"time\":4000"));
            body = new JSONObject(server.received.get(2));
            assertEquals(DeviceInfoProvider.getInstance().getProfileId(), body.getInt("reason"));
            assertEquals(1, body.getJSONArray("events").length());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void keyThatDoesNotDecryptLeavesNoEndpoint() throws Exception {
        try {
            // The same key must fail parseApiKey and, once stored, must leave fromPreferences
            // without a data URL.
            ClientConfig.parseApiKey(BAD_KEY);
            fail();
        } catch (ApiKeyException expected) {
        }
        SdkPreferences.Holder.instance.getPrefs().edit().putString("key_client_key", BAD_KEY).commit();
        assertNull(ClientConfig.fromPreferences(SdkPreferences.Holder.instance).getDataUrl());
        try {
            // A direct sync with no endpoint throws SyncException. Through the service's
            // setInterval the failure is expected to be absorbed, and the event stays.
            AppContext.sync(AppContext.context, 1);
            fail();
        } catch (SyncException expected) {
        }
        transact(survey, SURVEY, 1, 0, 1000L);
        new SynchronousApi.Stub.Proxy(sync).setInterval(1);
        assertEquals(1, events().size()); // kept for a later sync
    }

    @Test
    public void jobResultsAreListedAndListenersKept() throws Exception {
        // The binder is cast to ResultHandler so the test can read its listeners field directly.
        ResultHandler handler = (ResultHandler) Robolectric.buildService(TaskSdkService.class).create().get().onBind(null);
        JobResultRepository repository = ServiceLocator.INSTANCE.jobResultRepository();
        // Results go into the repository the locator hands out. Code 1 is expected to return them
        // in insertion order as ContentValues with jobId and data keys.
        repository.addResult(new JobResult("SPEED", "{\"down\":12}", 0L));
        repository.addResult(new JobResult("SEND_RESULTS", "2", 0L));
        Parcel reply = transact(handler, RESULTS, 1);
        reply.readException();
        List<ContentValues> results = reply.createTypedArrayList(ContentValues.CREATOR);
        assertEquals(2, results.size());
        assertEquals("SPEED", results.get(0).getAsString("jobId"));
        assertEquals("2", results.get(1).getAsString("data"));

        Binder listener = new Binder();
        // Code 2 registers a callback binder and code 3 unregisters one. Removing a binder that
        // was never registered leaves the count unchanged.
        transact(handler, RESULTS, 2, listener).readException();
        assertEquals(1, handler.listeners.getRegisteredCallbackCount());
        transact(handler, RESULTS, 3, new Binder()).readException(); // never registered
        assertEquals(1, handler.listeners.getRegisteredCallbackCount());
        transact(handler, RESULTS, 3, listener).readException();
        assertEquals(0, handler.listeners.getRegisteredCallbackCount());
    }
}
