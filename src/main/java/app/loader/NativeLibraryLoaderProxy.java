/*
 * Client-side binder proxy for INativeLibraryLoader. Each method writes the library name into a
 * fresh parcel, passes it with its own code to b, reads one primitive from the reply (an int
 * version or a long handle) and recycles the reply before returning.
 */
package app.loader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.ar.core.dependencies.c_2;
import com.google.vr.dynamite.client.INativeLibraryLoader;

public final class NativeLibraryLoaderProxy extends c_2 implements INativeLibraryLoader {
   public NativeLibraryLoaderProxy(IBinder binder, String descriptor) {
      super(binder, descriptor);
   }

   @Override
   public final int checkVersion(String name) throws RemoteException {
      Parcel data = this.a();
      data.writeString(name);
      Parcel reply = this.b(2, data);
      int version = reply.readInt();
      reply.recycle();
      return version;
   }

   @Override
   public final long initializeAndLoadNativeLibrary(String name) throws RemoteException {
      Parcel data = this.a();
      data.writeString(name);
      Parcel reply = this.b(1, data);
      long handle = reply.readLong();
      reply.recycle();
      return handle;
   }
}
