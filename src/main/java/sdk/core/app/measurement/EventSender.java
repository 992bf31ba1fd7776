/*
 * Builds a JSON event from an instruction and the environment info, then stores its text in the
 * event store.
 */
package sdk.core.app.measurement;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.EnvironmentInfo;
import sdk.core.app.AppContext;
import sdk.core.app.measurement.state.EventStore;

/**
 * Records an event of an instruction with its environment, so that the next sync sends it.
 */
public class EventSender {
    public final EnvironmentInfo info;

    public EventSender(EnvironmentInfo info) {
        this.info = info;
    }

    public void send(Instruction instruction) {
        JSONObject event = new JSONObject();
        try {
            event.put("routine", instruction.routineName);
            event.put("type", instruction.type.name());
            // A timestamp of zero or less counts as unset, so the send time is used instead.
            event.put("time", instruction.timestamp > 0 ? instruction.timestamp : System.currentTimeMillis());
            // putOpt skips null values, so missing environment facts become absent keys.
            event.putOpt("placeType", info.placeType);
            event.putOpt("surveyId", info.surveyId);
            event.putOpt("answerId", info.answerId);
            event.putOpt("rating", info.rating);
            event.putOpt("freeText", info.freeText);
            event.putOpt("note", info.note);
            // The extra values go in last, so a key equal to one of the keys above overwrites it.
            if (info.values != null)
                for (String key : info.values.keySet())
                    event.putOpt(key, info.values.get(key));
        } catch (JSONException e) {
            // Any JSON error drops the whole event with a warning, so nothing partial is stored.
            AppContext.warn("Event not recorded: " + e.getMessage());
            return;
        }
        EventStore.getInstance().addEvent(event.toString());
    }
}
