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

    void submitSurvey(String questionsAndAnswers, String longitude, String latitude, String surveyId, int deleteScore) throws RemoteException;

    abstract class Stub extends Binder implements SurveyApi {

        public Stub() {
            this.attachInterface(this, "com.raltatia.datacollection.internal.ISurveyInterface");
        }

        public static SurveyApi asInterface(IBinder binder) {
            if (binder != null) {
                IInterface iInterface = binder
                        .queryLocalInterface("com.raltatia.datacollection.internal.ISurveyInterface");
                if (iInterface != null && iInterface instanceof SurveyApi) {
                    return (SurveyApi) iInterface;
                }
                return new Proxy(binder);
            }
            return null;
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            String sopeInterface = "com.raltatia.datacollection.internal.ISurveyInterface";

            switch (code) {
                case INTERFACE_TRANSACTION:
                    parcelOut.writeString(sopeInterface);
                    return true;
                case 1:
                    parcelIn.enforceInterface(sopeInterface);
                    int surveyChoice = parcelIn.readInt();
                    long longitude = parcelIn.readLong();
                    surveyResults(surveyChoice, longitude);
                    return true;
                case 2:
                    parcelIn.enforceInterface(sopeInterface);
                    String questionsAndAnswers = parcelIn.readString();
                    String surveyLongitude = parcelIn.readString();
                    String surveyLatitude = parcelIn.readString();
                    String surveyId = parcelIn.readString();
                    int deleteScore = parcelIn.readInt();
                    submitSurvey(questionsAndAnswers, surveyLongitude, surveyLatitude, surveyId, deleteScore);
                    return true;
            }
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements SurveyApi {
            public IBinder remote;

            public Proxy(IBinder remo) {
                remote = remo;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void submitSurvey(String questionsAndAnswers, String longitude, String latitude, String surveyId, int deleteScore) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken("com.raltatia.datacollection.internal.ISurveyInterface");
                    parcelIn.writeString(questionsAndAnswers);
                    parcelIn.writeString(longitude);
                    parcelIn.writeString(latitude);
                    parcelIn.writeString(surveyId);
                    parcelIn.writeInt(deleteScore);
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
         * @param longitude value passed on as the instruction time
         */
        private void surveyResults(int surveyChoice, long longitude) {
            EnvironmentInfo environmentInfo = new EnvironmentInfo();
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
            instruction.timestamp = longitude;
            EventSender sender = new EventSender(environmentInfo);
            sender.send(instruction);
        }
    }
}
