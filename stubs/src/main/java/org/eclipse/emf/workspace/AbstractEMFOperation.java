/*
 * Stand-in for EMF Workspace's AbstractEMFOperation: the only served EMF Transaction (1.1.0),
 * which it is built on, cannot start on this platform, as it calls the removed
 * Platform.getJobManager(). An operation that runs doExecute holding its domain for writing.
 */
package org.eclipse.emf.workspace;

import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public abstract class AbstractEMFOperation extends AbstractOperation {
    private final TransactionalEditingDomain domain;

    public AbstractEMFOperation(TransactionalEditingDomain domain, String label, Map<?, ?> options) {
        super(label);
        this.domain = domain;
    }

    /**
     * Only the domain's lock is taken and options is ignored; EMF Workspace runs doExecute in a
     * write transaction with those options, rolled back when it throws.
     */
    @Override
    public final IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        domain.getWriteLock().lock();
        try {
            return doExecute(monitor, info);
        } finally {
            domain.getWriteLock().unlock();
        }
    }

    protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

    /** Changes are not recorded, so there is nothing to undo or redo. */
    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public boolean canRedo() {
        return false;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
        return Status.CANCEL_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
        return Status.CANCEL_STATUS;
    }
}
