/*
 * Base for a connection that buffers commands in two vectors. Subclasses queue incoming commands
 * through fnAddCommandIn, and fnGetCommand takes them first-in first-out. Outgoing ones are queued
 * by fnSendCommand and written in one batch by SendAll, which DoIt calls. Subclasses supply
 * opening, closing, reading and the actual Write.
 */
package com.garvinor.free.chat.cr;

import java.util.Vector;

public abstract class CInternetConnection
{
    protected Vector<Object> listCommandsIn;
    protected Vector<Object> listCommandsOut;
    private int id;

    /**
     * The array is kept by reference as given, not copied.
     */
    private byte m_key[];
    public void setKey(byte[] mas){
       m_key = mas;
    }

    public byte[] getKey(){
       return  m_key;
    }

    public CInternetConnection()
    {
      this.listCommandsIn = new Vector<Object>();
      this.listCommandsOut = new Vector<Object>();
    }

    public void fnSetId(int id)
    {
      this.id = id;
    }

    public int fnGetId()
    {
      return this.id;
    }

    public abstract boolean IsConnected();

    public abstract void Close();

    /**
     * Vector.addElement is itself synchronized on the vector, the same lock fnGetCommand and
     * fnGetComCount take.
     */
    protected void fnAddCommandIn(Object m)
    {
         this.listCommandsIn.addElement(m);
     }

      /**
       * null commands are ignored.
       */
      public void fnSendCommand(CBinCmd com)
      {
        if (com != null)
        {
          synchronized (this.listCommandsOut)
          {
            this.listCommandsOut.addElement(com);
          }
        }
      }

      public void fnSendCommand(String com)
      {
        if (com != null)
        {
          synchronized (this.listCommandsOut)
          {
            this.listCommandsOut.addElement(com);
          }
        }
      }

    /**
     * The emptiness check and the removal happen under one lock, so two readers cannot take the
     * same command; an empty queue gives null.
     */
    public Object fnGetCommand() {
        Object binCmd;
        synchronized (this.listCommandsIn)
        {
          if(this.listCommandsIn.size()==0){
             binCmd = null;
          }else{
             binCmd = this.listCommandsIn.firstElement();
             this.listCommandsIn.removeElementAt(0);
          }
        }
      return binCmd;
    }

    public int fnGetComCount() {
      synchronized (this.listCommandsIn)
      {
        return this.listCommandsIn.size();
      }
    }

    /**
     * Writes every queued outgoing command in order, then clears the queue, all while holding its
     * lock, so fnSendCommand calls made during the batch wait until it has been cleared.
     */
    public void SendAll(){
    Object cmd;
            int countOut=listCommandsOut.size();
      synchronized(listCommandsOut){
            countOut=listCommandsOut.size();
            for(int i=0;i<countOut ;i++){
              cmd = listCommandsOut.elementAt(i);
              Write(cmd);
              }
            listCommandsOut.removeAllElements();
      }
    }

    public abstract void Write(byte[] cmd);
    public abstract void Write(Object cmd);

    public abstract String Open(String host,String port);
   
    public void DoIt(){
      SendAll();
    }
    public abstract Object Read();

}
