/*
 * Client-side binder proxy for ILoadedInstanceCreator. newNativeLibraryLoader writes both wrappers
 * into the outgoing parcel, reads a binder back from the reply and turns it into an
 * INativeLibraryLoader. It uses the local object when the binder lives in this process and
 * otherwise wraps it in a NativeLibraryLoaderProxy.
 */
package app.loader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.ar.core.dependencies.c_2;
import com.google.ar.core.dependencies.e_2;
import com.google.vr.dynamite.client.ILoadedInstanceCreator;
import com.google.vr.dynamite.client.INativeLibraryLoader;
import com.google.vr.dynamite.client.IObjectWrapper;

public final class LoadedInstanceCreatorProxy extends c_2 implements ILoadedInstanceCreator {
   public LoadedInstanceCreatorProxy(IBinder binder, String descriptor) {
      super(binder, descriptor);
   }

   @Override
   public final INativeLibraryLoader newNativeLibraryLoader(IObjectWrapper firstWrapper, IObjectWrapper secondWrapper) throws RemoteException {
      Parcel data = this.a();
      e_2.c(data, firstWrapper);
      e_2.c(data, secondWrapper);
      Parcel reply = this.b(1, data);
      IBinder binder = reply.readStrongBinder();
      INativeLibraryLoader loader;
      // A null binder in the reply gives a null loader rather than an exception.
      if (binder == null) {
         loader = null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.vr.dynamite.client.INativeLibraryLoader");
         // queryLocalInterface returns an object only when the binder lives in this process; in
         // that case it is used directly instead of being wrapped in a proxy.
         loader = local instanceof INativeLibraryLoader ? (INativeLibraryLoader) local
               : new NativeLibraryLoaderProxy(binder, "com.google.vr.dynamite.client.INativeLibraryLoader");
      }
      // The reply is recycled only after the binder has been read out of it.
      reply.recycle();
      return loader;
   }
}
