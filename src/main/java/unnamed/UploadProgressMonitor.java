/*
 * Reports SFTP upload progress to the job thread, adding each chunk to a running byte count that
 * starts at the bytes already sent before this file.
 */
package unnamed;

import com.jcraft.jsch.SftpProgressMonitor;

final class UploadProgressMonitor implements SftpProgressMonitor {
	final SftpNetworkProvider provider;
	final long start;
	final long total;
	final JobThread jobThread;

	UploadProgressMonitor(SftpNetworkProvider provider, long start, long total, JobThread thread) {
		this.provider = provider;
		this.start = start;
		this.total = total;
		this.jobThread = thread;
		this.transferred = this.start;
	}

	@Override
	public final void init(int op, String src, String dest, long max) {
	}

	private long transferred;

	@Override
	public final boolean count(long count) {
		this.transferred += count;
		if (total != 0)
			this.jobThread.setProgress((int) (this.transferred * 98 / this.total));
		return true;
	}

	@Override
	public final void end() {
	}
}
