/*
 * Background check, run under the SyncRunner lock, that reads a named object twice, once as page
 * info and once as stream info, and returns a pair of flags. done applies these flags to the two
 * buttons. It does nothing if the worker was cancelled or if the first button's client property no
 * longer points to this worker, so only the latest worker re-enables the buttons.
 */
package org.jpedal.inspector;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import org.jpedal.reader.ResourceCache;
import org.jpedal.objects.dictionary.NamedPageInfo;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.StreamPageInfo;
import org.jpedal.utils.ImageCheckResult;
import org.jpedal.bytes.LogWriter;

final class ImageCheckWorker extends SwingWorker {

	protected final void done() {
		if (this.isCancelled()
				|| this.firstButton
		.getClientProperty("org.jpedal.inspector.ObjectButtons.worker") != this) {
			return;
		}
		// get rethrows any failure from doInBackground; it is logged, and both buttons then stay
		// disabled as ImageCheckStarter left them.
		try {
			final ImageCheckResult imageCheckResult;
			this.firstButton.setEnabled((imageCheckResult = (ImageCheckResult) this
					.get()).isImage());
			this.secondButton.setEnabled(imageCheckResult.hasStream());
		} catch (Exception ex) {
			LogWriter.logErrorWithCause(ex,
					"Failed to determine if object is image: "
							+ ex.getMessage());
		}
	}

	protected final Object doInBackground() throws Exception {
		return SyncRunner.supplyLocked(() -> {
			final PageInfo pageInfo = new NamedPageInfo(this.objectName);
			this.decoder.readObject(pageInfo);
			// A separate StreamPageInfo read supplies the stream field whose presence is checked
			// below.
			final StreamPageInfo streamInfo = new StreamPageInfo(this.objectName);
			this.decoder.readObject(streamInfo);
			return ImageCheckResult.of(
					Boolean.valueOf(pageInfo.getConstant(1147962727) == 1026635598),
					Boolean.valueOf(streamInfo.stream != null));
		});
	}

	private String objectName;
	private ResourceCache decoder;
	private JButton firstButton;
	private JButton secondButton;

	ImageCheckWorker(final String objectName, final ResourceCache decoder,
			final JButton firstButton, final JButton secondButton) {
		super();
		this.objectName = objectName;
		this.decoder = decoder;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
	}
}
