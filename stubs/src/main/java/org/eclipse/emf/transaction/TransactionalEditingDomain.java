/*
 * Stand-in for EMF Transaction's editing domain: the only served EMF Transaction (1.1.0) cannot
 * start on this platform, as it calls the removed Platform.getJobManager(). An editing domain over
 * a resource set, found again from it, whose writers take turns.
 */
package org.eclipse.emf.transaction;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A class holding one lock here; in EMF Transaction it is an interface whose writes run in
 * transactions that can roll back.
 */
public class TransactionalEditingDomain extends AdapterImpl {
    private final Lock writeLock = new ReentrantLock();

    protected TransactionalEditingDomain(ResourceSet resourceSet) {
        resourceSet.eAdapters().add(this);
    }

    /** Held by each write, so one writer runs at a time. */
    public Lock getWriteLock() {
        return writeLock;
    }

    @Override
    public boolean isAdapterForType(Object type) {
        return type == TransactionalEditingDomain.class;
    }

    public static class Factory {
        public static final Factory INSTANCE = new Factory();

        public TransactionalEditingDomain createEditingDomain(ResourceSet resourceSet) {
            return new TransactionalEditingDomain(resourceSet);
        }
    }
}
