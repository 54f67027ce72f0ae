package com.bradato.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides the ability to 'split' an input stream into two or more streams of identical content. 
 * All streams share a single read buffer; the buffer is refilled from the source once every
 * stream has consumed the current chunk.
 */
public class DuplicatedInputStream extends InputStream {
    
    /**
     * Creates N copies of a single input stream 
     */
    public static InputStream[] createStreams(InputStream is, int duplicates){
        return createStreams(is, duplicates, 8192);
    }
    
    public static InputStream[] createStreams(final InputStream is, int duplicates, int bufSize){
        /*
         * Each stream reads the shared chunk up to info[1] and then waits at the barrier.
         * When all streams have arrived, the barrier action reads the next chunk into the
         * shared buffer and the streams continue from position 0.
         */
        
        final byte[] buffer = new byte[bufSize];
        final AtomicReference<Exception> sourceException = new AtomicReference<Exception>();
        final int[] info = new int[2]; //0 = read (0), or error (2); 1 = length read or -1

        Runnable barrierRunnable = new Runnable(){
            @Override
            public void run() {
                try {
                    info[0]=0; 
                    info[1]=is.read(buffer);
                } catch (IOException e) {
                    sourceException.set(e);
                    info[0]=2;
                }
            }
        };
        
        //run once to read initial chunk into buffer
        barrierRunnable.run();
        
        CyclicBarrier barrier = new CyclicBarrier(duplicates, barrierRunnable);
        InputStream[] res = new InputStream[duplicates];
        for(int i = 0; i < duplicates; ++i){
            res[i] = new DuplicatedInputStream(barrier, info, sourceException, buffer);
        }
        return res;
    }
    
    
    private int pos = 0;
    private final byte[] buf;
    private final CyclicBarrier barrier;
    private final AtomicReference<Exception> sourceException;
    private final int[] info;

    private DuplicatedInputStream(CyclicBarrier barrier, int[] info, AtomicReference<Exception> sourceException, byte[] buf){
        this.barrier = barrier;
        this.sourceException = sourceException;
        this.info = info;
        this.buf = buf;
    }

    @Override
    public int read() throws IOException {
        //source already reached EOF
        if(info[1] == -1){
            return -1;
        }
        
        //we hit the end of the current chunk, barrier will sync everyone and read a new chunk
        if(pos == info[1]){
            try {
                barrier.await();
                pos = 0;
            } catch (InterruptedException | BrokenBarrierException e) {
                throw new IOException(e);
            }
            
            if(info[0] == 2){
                throw new IOException(sourceException.get());
            }
            if(info[1] == -1){
                return -1;
            }
        }
        
        //return the next buffered byte as an unsigned value
        return buf[pos++] & 0xff;
    }
    
    @Override
    public int available() throws IOException {
        return Math.max(0, info[1] - pos);
    }
}
