/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.quadatec.stvpush.aidl;
public interface CtrlService extends android.os.IInterface
{
  /** Default implementation for CtrlService. */
  public static class Default implements com.quadatec.stvpush.aidl.CtrlService
  {
    @Override public int register(java.lang.String name, com.quadatec.stvpush.aidl.CtrlCallBack cb) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void unregister(java.lang.String name) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.quadatec.stvpush.aidl.CtrlService
  {
    private static final java.lang.String DESCRIPTOR = "com.quadatec.stvpush.aidl.CtrlService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.quadatec.stvpush.aidl.CtrlService interface,
     * generating a proxy if needed.
     */
    public static com.quadatec.stvpush.aidl.CtrlService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.quadatec.stvpush.aidl.CtrlService))) {
        return ((com.quadatec.stvpush.aidl.CtrlService)iin);
      }
      return new com.quadatec.stvpush.aidl.CtrlService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_register:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.quadatec.stvpush.aidl.CtrlCallBack _arg1;
          _arg1 = com.quadatec.stvpush.aidl.CtrlCallBack.Stub.asInterface(data.readStrongBinder());
          int _result = this.register(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_unregister:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.unregister(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.quadatec.stvpush.aidl.CtrlService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int register(java.lang.String name, com.quadatec.stvpush.aidl.CtrlCallBack cb) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(name);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().register(name, cb);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void unregister(java.lang.String name) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(name);
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregister, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregister(name);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.quadatec.stvpush.aidl.CtrlService sDefaultImpl;
    }
    static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(com.quadatec.stvpush.aidl.CtrlService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.quadatec.stvpush.aidl.CtrlService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public int register(java.lang.String name, com.quadatec.stvpush.aidl.CtrlCallBack cb) throws android.os.RemoteException;
  public void unregister(java.lang.String name) throws android.os.RemoteException;
}
