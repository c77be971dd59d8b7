// Stand-in for the Sunmi built-in printer service's AIDL type (not served here): the members that
// P1SunmiPrinterCore calls, and a Stub whose asInterface takes a local binder.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    String getPrinterModal() throws RemoteException;

    int getPrinterPaper() throws RemoteException;

    int updatePrinterState() throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }
    }
}
