/*
 * Gives the app three executors to run work off the caller's thread. A fixed pool runs general
 * tasks in parallel at background priority. One single-thread executor runs tasks one at a time in
 * submission order, also at background priority. A second single-thread executor, at display
 * priority, serves PJSIP work. Callers get a shared instance from getNewInstance, and each submit
 * method discards the Future it gets back.
 */
package com.belbefen.android.threadmng;

import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
	private static ThreadManager mInstance = null;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Sizes the general pool at twice the core count, for example 8 threads on a 4-core device.
     */
    private static final int MAX_THREAD_COUNT  = CPU_COUNT * 2;
    
    private static final String THREAD_NAME = "EASIIO_THREAD";
    private static final String THREAD_NAME_SINGLE = "EASIIO_THREAD_SINGLE";
    private static final String EASIIO_THREAD_FOR_PJSIP = "EASIIO_THREAD_FOR_PJSIP";
    
    private ExecutorService mExecutorService = null;
    private ExecutorService mSingleExecutorService = null;
    private ExecutorService mPJSIPSingleExecutorService = null;
    
    /**
     * Creates the shared instance on first call and returns that same object afterwards; the
     * public constructor still lets callers build separate managers with their own pools.
     */
    public static ThreadManager getNewInstance(){
    	if(mInstance == null){
    		mInstance = new ThreadManager();
    	}
    	
    	return mInstance;
    }
    
    /**
     * Builds all three executors up front, each with its own thread name prefix so the threads can
     * be told apart.
     */
    public ThreadManager(){
    	if(mExecutorService == null){
    		mExecutorService = Executors.newFixedThreadPool(MAX_THREAD_COUNT, new EasiioThreadFactory(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND));
    	}
    	
    	if(mSingleExecutorService == null){
    		mSingleExecutorService = Executors.newSingleThreadExecutor(new EasiioThreadFactory(THREAD_NAME_SINGLE, Process.THREAD_PRIORITY_BACKGROUND));
    	}
    	
    	if(mPJSIPSingleExecutorService == null){
    		mPJSIPSingleExecutorService = Executors.newSingleThreadExecutor(new EasiioThreadFactory(EASIIO_THREAD_FOR_PJSIP, Process.THREAD_PRIORITY_DISPLAY));
    	}
    }
    
    public void submitTask(Runnable task){
    	if(mExecutorService != null){
    		// The returned Future is dropped, so an exception thrown by the task is stored in that
    		// Future and never seen by the caller.
    		mExecutorService.submit(task);
    	}  	
    }
    
    public void submitTaskString(Callable<String> task){
    	if(mExecutorService != null){
    		mExecutorService.submit(task);
    	}  	
    }
    
    public void submitTaskBoolean(Callable<Boolean> task){
    	if(mExecutorService != null){
    		mExecutorService.submit(task);
    	}  	
    }
    
    /**
     * Passes the given result as the value of the discarded Future; it has no effect on how the
     * task runs.
     */
    public void submitTast(Runnable task, String result){
    	if(mExecutorService != null){
    		mExecutorService.submit(task, result);
    	} 
    }
    
    public void submitSingleTask(Runnable task){
    	if(mSingleExecutorService != null){
    		mSingleExecutorService.submit(task);
    	} 
    }
    
    /**
     * Replaces the PJSIP executor with a fresh single-thread one and hands it the task.
     */
    private void restartPJSIPSingleTask(Runnable task){
    	mPJSIPSingleExecutorService = Executors.newSingleThreadExecutor(new EasiioThreadFactory(EASIIO_THREAD_FOR_PJSIP, Process.THREAD_PRIORITY_DISPLAY));
    	mPJSIPSingleExecutorService.submit(task);
    }
    
    public void submitPJSIPSingleTask(Runnable task){
    	// isTerminated is only true once the executor has been shut down and has finished every
    	// queued task, so only then is it rebuilt; a shut-down executor that is still draining
    	// would reject the submit with RejectedExecutionException.
    	if(mPJSIPSingleExecutorService != null && !mPJSIPSingleExecutorService.isTerminated()){
    		mPJSIPSingleExecutorService.submit(task);
    	}else{
    		restartPJSIPSingleTask(task);
    	}
    }
    
    public void destroyPJSIPTask(){
    }
}
