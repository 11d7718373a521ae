package com.misazo.ui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Makes a component accept files dropped on it and passes them on to a listener.
 */
class FileDropTarget extends DropTargetAdapter {

	/** Receives the dropped files. */
	interface FileDropListener {
		/**
		 * Called with the files dropped on the component.
		 * @param files the dropped files
		 */
		void openFiles(File[] files);
	}

	/** The listener for the dropped files. */
	private final FileDropListener listener;

	/**
	 * Installs a drop target on the component.
	 * @param component the component that accepts the files
	 * @param listener receives the dropped files
	 */
	FileDropTarget(Component component, FileDropListener listener) {
		this.listener = listener;
		// The DropTarget attaches itself to the component, so no reference needs to be kept here.
		// The last argument makes it accept drops at once.
		new DropTarget(component, DnDConstants.ACTION_COPY, this, true);
	}

	@Override
	public void drop(DropTargetDropEvent e) {
		if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrop();
			return;
		}
		// The drop must be accepted before getTransferData is called. Data is read only after the
		// flavor check above has passed.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			// toArray throws ArrayStoreException if any element is not a File. That exception, and
			// any exception from the listener, ends in the catch below as a failed drop.
			List<?> list = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			listener.openFiles(list.toArray(new File[0]));
			e.dropComplete(true);
		} catch (Exception ex) {
			// Every failure is reported to the drag source as an incomplete drop and is otherwise
			// swallowed.
			e.dropComplete(false);
		}
	}
}
