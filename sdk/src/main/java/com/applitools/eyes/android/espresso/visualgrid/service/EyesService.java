/*
 * Base for each service stage. Inputs wait in inputQueue, sit in inProgressQueue during a server
 * call, and then land in outputQueue or errorQueue until handleOutput takes them. All four lists
 * are synchronized wrappers, so single adds and removes need no extra lock. Copy-then-clear
 * sequences lock the list explicitly.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EyesService<INPUT, OUTPUT> {

    public abstract void handleInput();

    public abstract List<OUTPUT> handleOutput();

    public void addInput(INPUT t){
        inputQueue.add(t);
    }

    /**
     * True while any of the four queues holds an entry, including results that handleOutput has
     * not yet taken.
     */
    public boolean isPendingTasks(){
        return !inputQueue.isEmpty() || !inProgressQueue.isEmpty() || !outputQueue.isEmpty() || !errorQueue.isEmpty();
    }

    protected RestClient restClient;
    protected final List<INPUT> inputQueue = Collections.synchronizedList(new ArrayList<INPUT>());
    protected final List<OUTPUT> outputQueue = Collections.synchronizedList(new ArrayList<OUTPUT>());
    protected final List<INPUT> inProgressQueue = Collections.synchronizedList(new ArrayList<INPUT>());
    protected final List<OUTPUT> errorQueue = Collections.synchronizedList(new ArrayList<OUTPUT>());

    public EyesService(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +  "{" +
                "inputQueue=" + inputQueue.size() +
                ", outputQueue=" + outputQueue.size() +
                ", inProgressQueue=" + inProgressQueue.size() +
                ", errorQueue=" + errorQueue.size() +
                '}';
    }
}
