/*
 * Runs a callback on a worker thread while the calling thread waits inside its own Looper,
 * optionally behind a modal progress dialog, and then returns Result. Execute creates the
 * ThreadHandler on the caller's thread and starts the worker. run calls the callback, then posts
 * MESSAGE_FINISHED, or MESSAGE_ERROR with the exception's message. The handler throws for either
 * message, which ends Looper.loop. An error comes out as CAsynThreadException and any other
 * exception is swallowed. Execute must be called from a thread that has a Looper, and it must be
 * used in place of start because run relies on mHandler.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.EventListener;

public class CAsynThread extends Thread
{
    /**
     * The callback writes its output here, and Execute returns it.
     */
    public Object Result;

    public interface CAsynThreadCallback extends EventListener
    {
		void OnExecute(CAsynThread obj) throws Exception;
	}
	
    private final static int MESSAGE_ERROR = 0x10000;
    private final static int MESSAGE_FINISHED = 0x10001;
    
    private CAsynThreadCallback mCallback;
    private Context mContext;
    private ThreadHandler mHandler;
    private ProgressDialog mDialog;

    public class CAsynThreadException extends RuntimeException
    {
        private static final long serialVersionUID = 950886271438794069L;

        public CAsynThreadException()
        {
        	super();
        }
        
        public CAsynThreadException(String detailMessage)
        {
        	super(detailMessage);
        }
    }
    
    /**
     * Always throws, which ends the Looper.loop() running in Execute.
     */
    public class ThreadHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
    		case MESSAGE_ERROR :
    		{
    			throw new CAsynThreadException((String)msg.obj);
    		}
    		default :
    		{
    			throw new RuntimeException();
    		}
    		}
    	}
    }
    
    public CAsynThread(Context context,  CAsynThreadCallback callback)
    {
    	this.mCallback = callback;
    	this.mContext = context;
    }
    
    @Override
    public void run()
    {
    	// mHandler exists only after Execute has run, so calling start() directly throws a
    	// NullPointerException here.
    	Message m = mHandler.obtainMessage();
    	try
    	{
    		if( mCallback != null )
    			mCallback.OnExecute(this);
    		
        	m.what = CAsynThread.MESSAGE_FINISHED;
        }
        catch(Exception e)
        {
        	m.what = CAsynThread.MESSAGE_ERROR;
        	// Only the message text is kept. The exception's type and stack trace are lost.
        	m.obj = e.getMessage();
        }
    	mHandler.sendMessage(m);
    }
    
    public Object Execute(String msgWaiting)
    {
    	mHandler = new ThreadHandler();
    	
    	// An empty string means no dialog is shown. A null string throws here, before the worker
    	// starts.
    	if( msgWaiting.length() > 0 )
    	{
    		mDialog = ProgressDialog.show(mContext, null, msgWaiting, true, false);
    	}
    	else
    		mDialog = null;
    	
    	start();
    	
        try
        {
            Looper.loop();
        }
        catch(CAsynThreadException e)
        {
        	// A callback failure reaches the caller. The RuntimeException raised for
        	// MESSAGE_FINISHED falls into the next catch and is ignored.
        	throw e;
        }
        catch(Exception e)
        {
        	
        }
        finally
        {
            if( mDialog != null )
	            mDialog.dismiss();
        }
        
        return Result;
    }
    
}
