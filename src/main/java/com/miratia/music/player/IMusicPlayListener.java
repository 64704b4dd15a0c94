/*
 * Defines a Binder callback contract through which a player reports progress, play state, the
 * current track and the audio session id, possibly across processes. A holder of an IBinder passes
 * it to Stub.asInterface, which returns the object itself when it lives in the same process and
 * otherwise wraps it in Proxy. Each Proxy method writes the interface token and its arguments into
 * a Parcel and transacts with a fixed code from 1 to 4. Stub.onTransact on the receiving side
 * checks the token, reads the arguments back in the same order and calls the matching method, so
 * codes and argument order must stay identical on both sides.
 */
package com.miratia.music.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miratia.music.player.bean.Music;

public interface IMusicPlayListener extends IInterface {
    /**
     * progress and total travel as two ints in this order, and case 1 reads them back in the same
     * order.
     */
    void onProgressChanged(int progress, int total) throws RemoteException;

    void onStateChanged(String state) throws RemoteException;

    void onMusicChanged(Music music) throws RemoteException;

    void onAudioSessionChanged(int audioSessionId) throws RemoteException;

    /**
     * Receiving side of the contract; implementations subclass it, and the constructor registers
     * this object under the descriptor so queryLocalInterface can find it in-process.
     */
    abstract class Stub extends Binder implements IMusicPlayListener {
        public Stub() {
            // The descriptor must equal the token Proxy writes and enforceInterface checks,
            // otherwise every incoming call is rejected.
            this.attachInterface(this, "com.miratia.music.player.IMusicPlayListener");
        }

        /**
         * A null binder gives null; a local binder that implements this interface is returned as
         * is, with no marshalling; any other binder is wrapped in a Proxy that goes through
         * transact.
         */
        public static IMusicPlayListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.miratia.music.player.IMusicPlayListener");
            if (iInterface != null && iInterface instanceof IMusicPlayListener) {
                return (IMusicPlayListener) iInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Dispatches by transaction code, and each case reads fields in the order Proxy wrote
         * them, so adding a parameter means changing both sides together.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws if the caller's token differs from the descriptor,
                    // before any argument is read.
                    data.enforceInterface("com.miratia.music.player.IMusicPlayListener");
                    this.onProgressChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.miratia.music.player.IMusicPlayListener");
                    this.onStateChanged(data.readString());
                    reply.writeNoException();
                    return true;

                case 3:
                    data.enforceInterface("com.miratia.music.player.IMusicPlayListener");
                    Music music;
                    // A leading int flag says whether a Music follows: 0 means null and any other
                    // value means a parceled Music, mirroring Proxy.onMusicChanged.
                    if (0 != data.readInt()) {
                        music = Music.CREATOR.createFromParcel(data);
                    } else {
                        music = null;
                    }

                    this.onMusicChanged(music);
                    reply.writeNoException();
                    return true;

                case 4:
                    data.enforceInterface("com.miratia.music.player.IMusicPlayListener");
                    this.onAudioSessionChanged(data.readInt());
                    reply.writeNoException();
                    return true;

                // answers with the interface descriptor
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.miratia.music.player.IMusicPlayListener");
                    return true;

                default:
                    // Codes not handled here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side wrapper around a remote binder. Flags of 0 make every call synchronous, so
         * each method blocks until the other side has replied.
         */
        private static class Proxy implements IMusicPlayListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Parcels are taken from the pool and recycled in finally, so they are returned even
             * when transact or readException throws.
             */
            @Override
            public void onProgressChanged(int progress, int total) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miratia.music.player.IMusicPlayListener");
                    data.writeInt(progress);
                    data.writeInt(total);
                    // Code 1 must match case 1 in Stub.onTransact.
                    this.remote.transact(1, data, reply, 0);
                    // readException rethrows any exception that the remote side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onStateChanged(String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miratia.music.player.IMusicPlayListener");
                    data.writeString(state);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onMusicChanged(Music music) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miratia.music.player.IMusicPlayListener");
                    // Writes a flag of 1 followed by the Music, or a lone 0 for null, matching the
                    // flag check in case 3.
                    if (music != null) {
                        data.writeInt(1);
                        music.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onAudioSessionChanged(int audioSessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miratia.music.player.IMusicPlayListener");
                    data.writeInt(audioSessionId);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
