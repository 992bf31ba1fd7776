/*
 * Binder interface for survey answers, with a Stub that the service extends and a Proxy for
 * callers in another process. Callers use asInterface, which returns the local object when the
 * binder is in the same process and otherwise wraps it in a Proxy. onTransact decodes codes 1 and
 * 2 in the same field order the sender writes them. Code 1 turns an indoors/outdoors choice into a
 * report instruction, and code 2 forwards five survey fields to submitSurvey. Neither code writes
 * a reply.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import sdk.core.app.measurement.EventSender;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import app.device.state.EnvironmentInfo;

public interface SurveyApi extends IInterface {

    /**
     * Implemented by the Stub subclass and reached through transaction code 2.
     */
    void submitSurvey(String surveyId, String answerId, String freeText, String note, int rating) throws RemoteException;

    abstract class Stub extends Binder implements SurveyApi {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, "com.raltatia.datacollection.internal.ISurveyInterface");
        }

        public static SurveyApi asInterface(IBinder binder) {
            if (binder != null) {
                IInterface iInterface = binder
                        .queryLocalInterface("com.raltatia.datacollection.internal.ISurveyInterface");
                if (iInterface != null && iInterface instanceof SurveyApi) {
                    return (SurveyApi) iInterface;
                }
                // The binder belongs to another process, so calls are marshalled through transact.
                return new Proxy(binder);
            }
            // A null binder yields null, so callers must check the result.
            return null;
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            String descriptor = "com.raltatia.datacollection.internal.ISurveyInterface";

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same string that the token
                    // checks use.
                    parcelOut.writeString(descriptor);
                    return true;
                case 1:
                    // enforceInterface rejects a parcel whose token differs from the descriptor,
                    // which is the token the sender writes first.
                    parcelIn.enforceInterface(descriptor);
                    int surveyChoice = parcelIn.readInt();
                    // The read order (int, then long) must match the order the sender wrote them.
                    long timestamp = parcelIn.readLong();
                    surveyResults(surveyChoice, timestamp);
                    return true;
                case 2:
                    parcelIn.enforceInterface(descriptor);
                    // Reads four strings and then an int, in the order Proxy.submitSurvey writes
                    // them. Reordering either side would shift values into the wrong parameters.
                    String surveyId = parcelIn.readString();
                    String answerId = parcelIn.readString();
                    String freeText = parcelIn.readString();
                    String note = parcelIn.readString();
                    int rating = parcelIn.readInt();
                    submitSurvey(surveyId, answerId, freeText, note, rating);
                    return true;
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements SurveyApi {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void submitSurvey(String surveyId, String answerId, String freeText, String note, int rating) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken("com.raltatia.datacollection.internal.ISurveyInterface");
                    parcelIn.writeString(surveyId);
                    parcelIn.writeString(answerId);
                    parcelIn.writeString(freeText);
                    parcelIn.writeString(note);
                    parcelIn.writeInt(rating);
                    // FLAG_ONEWAY with a null reply parcel means the call returns without waiting
                    // for the service to handle it, and nothing is read back.
                    remote.transact(2, parcelIn, null, FLAG_ONEWAY);
                } finally {
                    parcelIn.recycle();
                }
            }
        }

        /**
         * Sends the indoors/outdoors answer with a {@code locn-rep-post-speedtest} instruction.
         *
         * @param surveyChoice 0 for indoors, 1 for outdoors, anything else unknown
         * @param timestamp value passed on as the instruction time
         */
        private void surveyResults(int surveyChoice, long timestamp) {
            EnvironmentInfo environmentInfo = new EnvironmentInfo();
            // Example: 0 gives INDOORS, 1 gives OUTDOORS, and 2 or -1 both give UNKNOWN.
            switch (surveyChoice) {
                case 0:
                    environmentInfo.placeType = EnvironmentInfo.PlaceType.INDOORS;
                    break;
                case 1:
                    environmentInfo.placeType = EnvironmentInfo.PlaceType.OUTDOORS;
                    break;
                default:
                    environmentInfo.placeType = EnvironmentInfo.PlaceType.UNKNOWN;
            }

            Instruction instruction = new Instruction("locn-rep-post-speedtest", InstructionType.CORE_X_REPORT, true);
            // The caller's timestamp is stored on the instruction rather than a time taken here.
            instruction.timestamp = timestamp;
            // The place type travels to EventSender along with the instruction.
            new EventSender(environmentInfo).send(instruction);
        }
    }
}
