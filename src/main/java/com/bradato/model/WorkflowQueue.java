package com.bradato.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * The workflows a message is to pass through, by name, in order, and whether the message is to
 * be routed to them immediately.
 */
public class WorkflowQueue implements Iterable<String>, Cloneable {

    private ArrayList<String> workflows = new ArrayList<String>();
    private final boolean routeImmediately;

    /**
     * @param workflows the workflow names, in order
     */
    public WorkflowQueue(String... workflows) {
        this.routeImmediately = false;
        this.workflows.addAll(Arrays.asList(workflows));
    }

    /**
     * @param routeImmediately true to route the message to its workflows immediately
     * @param forceOnQueue a workflow the queue starts with, or null for an empty queue
     */
    public WorkflowQueue(boolean routeImmediately, String forceOnQueue) {
        this.routeImmediately = routeImmediately;
        if (forceOnQueue != null) {
            workflows.add(forceOnQueue);
        }
    }

    /**
     * Adds a workflow at the end of the queue.
     * @param workflow the workflow name
     */
    public void append(String workflow) {
        workflows.add(workflow);
    }

    /**
     * @return the first workflow, or null when the queue is empty
     */
    public String getFirst() {
        return workflows.isEmpty() ? null : workflows.get(0);
    }

    public int size() {
        return workflows.size();
    }

    public boolean isRouteImmediately() {
        return routeImmediately;
    }

    @Override
    public Iterator<String> iterator() {
        return workflows.iterator();
    }

    /** The copy has its own list of the same workflows. */
    @Override
    public WorkflowQueue clone() {
        try {
            WorkflowQueue copy = (WorkflowQueue) super.clone();
            copy.workflows = new ArrayList<String>(workflows);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(workflows, routeImmediately);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof WorkflowQueue)) {
            return false;
        }
        WorkflowQueue o = (WorkflowQueue) other;
        return routeImmediately == o.routeImmediately && workflows.equals(o.workflows);
    }

    @Override
    public String toString() {
        return routeImmediately ? workflows + " (route immediately)" : workflows.toString();
    }
}
