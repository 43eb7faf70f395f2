/*
 * Turns a failure into the entry name of a string resource that describes it, or null when nothing
 * matches. OutOfMemoryError is found by walking the throwable's causes. Every other case is found
 * by searching the full printed stack trace, including the text of causes, for fixed phrases and
 * error-code names. The tests run in a fixed order and the first match wins. Only the
 * missing-volume case adds an argument to the caller's list, and network errors are also sent to
 * analytics before they are matched.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.xzip.android.archiver.R;

public final class ErrorMessages {
	/**
	 * The result comes from AppInfo.getResourceName, so it is the resource's entry name, not its
	 * translated text. reportArgs is an output list and must be non-null and mutable.
	 */
	public static String getErrorMessage(Context context, Throwable t,
			List<String> reportArgs) {
		// Cleared first so the list never carries arguments from an earlier call, even when null
		// is returned.
		reportArgs.clear();
		if (t == null) {
			return null;
		}
		// Looked for in the throwable graph rather than in the text, and before any stack trace is
		// built.
		if (hasOutOfMemory(t)) {
			return AppInfo.getResourceName(context, R.string.out_of_memory_error);
		}
		// The tests below run top to bottom. A trace that holds both "No space left on device" and
		// "File too large" maps to no_space_left_on_device, so moving a test changes which message
		// such traces get.
		String stackTrace = AppInfo.stackTraceOf(t);
		if (stackTrace.contains(RarErrorCode.NO_MEMORY.name())) {
			return AppInfo.getResourceName(context, R.string.out_of_memory_error);
		}
		if (stackTrace.contains("B1 archive version not supported")) {
			return AppInfo.getResourceName(context, R.string.archive_version_is_not_supported);
		}
		if (stackTrace.contains("No space left on device")) {
			return AppInfo.getResourceName(context, R.string.no_space_left_on_device);
		}
		if (stackTrace.contains("File too large")) {
			return AppInfo.getResourceName(context, R.string.file_too_large);
		}

		if (stackTrace.contains("Cannot create folder instead of file")) {
			return AppInfo.getResourceName(context, R.string.cannot_overwrite_file);
		}
		if (stackTrace
				.contains("Cannot create file: folder or other object already exists")) {
			return AppInfo.getResourceName(context, R.string.cannot_overwrite_folder);
		}

		// A bare "Permission denied" is not enough; it counts as read-only only together with
		// "Cannot create" or "Cannot delete".
		if (stackTrace.contains("Read-only file system")
				|| stackTrace.contains("Parent directory of file is not writable")
				|| stackTrace.contains("in folder (mode: R-X)")
				|| (stackTrace.contains("Permission denied") && (
						stackTrace.contains("Cannot create")
						|| stackTrace.contains("Cannot delete"))
				)) {
			return AppInfo.getResourceName(context, R.string.read_only_file_system);
		}
		if (stackTrace.contains("Cannot list folder")
				|| stackTrace.contains("Neither file nor folder")
				|| stackTrace.contains("Object does not exist")
				|| stackTrace.contains("Cannot copy")
				|| stackTrace.contains("No such file or directory")
				|| stackTrace.contains(RarErrorCode.EOPEN.name())
				|| stackTrace.contains(RarErrorCode.EREAD.name())
		) {
			return AppInfo.getResourceName(context, R.string.cannot_read_file_or_folder);
		}
		if (stackTrace.contains("File is empty")) {
			return AppInfo.getResourceName(context, R.string.file_is_empty);
		}
		if (stackTrace.contains("File is HTML")) {
			return AppInfo.getResourceName(context, R.string.file_is_html);
		}
		if (stackTrace.contains("File is not an archive")) {
			return AppInfo.getResourceName(context, R.string.file_is_not_an_archive);
		}
		// The missing volume's file name becomes the message argument. It is null when no
		// VolumeNotFoundException can be reached through causes or suppressed lists.
		if (stackTrace.contains("Cannot find volume")) {
			reportArgs.add(findVolumeName(t));
			return AppInfo.getResourceName(context, R.string.cannot_find_file);
		}
		if (stackTrace.contains("UNSUPPORTEDMETHOD")) {
			return AppInfo.getResourceName(context, R.string.compression_type_not_supported);
		}
		// Any IllegalStateException anywhere in the trace, including one that appears only as a
		// cause, is reported as a CRC error.
		if (stackTrace.contains("CRCERROR")
				|| stackTrace.contains("DATAERROR")
				|| stackTrace.contains(IllegalStateException.class.getName())
				|| stackTrace.contains("Volume broken or not a B1 archive")
				|| stackTrace.contains("java.io.EOFException")
				|| stackTrace.contains(RarErrorCode.BAD_DATA.name())
		) {
			return AppInfo.getResourceName(context, R.string.crc_error);
		}
		// Once the network prefix is seen, this block returns in every case. The ExtractJob test
		// below is therefore never reached for network failures, and an unrecognised network
		// message yields null.
		if (stackTrace.contains(NetworkSession.errorPrefix)) {
			// The event is sent before any matching, so every network failure is recorded with the
			// full stack trace as its value, whether or not a message is found.
			Analytics analytics = Analytics.getInstance();
			analytics.init(context, false);
			analytics.sendEvent("network_error", stackTrace, 0);
			context.getResources();
			stackTrace = AppInfo.stackTraceOf(t);
			if (stackTrace.contains("Connection error occured.")){
				return AppInfo.getResourceName(context, R.string.connection_error_occured);
			}if (stackTrace.contains("User name okay, need password.")){
				return AppInfo.getResourceName(context, R.string.user_ok_need_password);
			}if (stackTrace.contains("Need account for login.")){
				return AppInfo.getResourceName(context, R.string.need_account_for_login);
			}if (stackTrace.contains("Cannot connect to remote server.")){
				return AppInfo.getResourceName(context, R.string.cannot_connect_to_server);
			}if (stackTrace.contains("Invalid username or password.")){
				return AppInfo.getResourceName(context, R.string.invalid_user_name_or_password);
			}if (stackTrace.contains("Requested file action not taken.")){
				return AppInfo.getResourceName(context, R.string.requested_file_action_not_taken);
			}if (stackTrace.contains("Insufficient storage space on server or file busy.")){
				return AppInfo.getResourceName(context, R.string.insufficient_storage_space_or_file_busy);
			}if (stackTrace.contains("Not enough permissions.")){
				return AppInfo.getResourceName(context, R.string.not_enough_permissions);
			}if (stackTrace.contains("Not enough permissions or file not found.")){
				return AppInfo.getResourceName(context, R.string.not_enough_permissions_or_file_not_found);
			}if (stackTrace.contains("Cannot create a file when that file already exists.")){
				return AppInfo.getResourceName(context, R.string.file_already_exist);
			}if (stackTrace.contains("Not logged in (check your credentials).")){
				return AppInfo.getResourceName(context, R.string.not_logged_in);
			}if (stackTrace.contains("File or directory name not allowed.")){
				return AppInfo.getResourceName(context, R.string.file_name_not_allowed);
			}if (stackTrace.contains("The connection was closed by the remote host.")){
				return AppInfo.getResourceName(context, R.string.the_connection_was_closed_by_the_remote_host);
			}if (stackTrace.contains("Directory not empty.")){
				return AppInfo.getResourceName(context, R.string.directory_not_empty);
			}if (stackTrace.contains("Too many users, server is full.")){
				return AppInfo.getResourceName(context, R.string.too_many_users_server_is_full);
			}if (stackTrace.contains("The specified user does not exist.")){
				return AppInfo.getResourceName(context, R.string.user_does_not_exist);
			}if (stackTrace.contains("The specified domain did not exist.")){
				return AppInfo.getResourceName(context, R.string.domain_did_not_exist);
			}if (stackTrace.contains("The specified path is invalid.")){
				return AppInfo.getResourceName(context, R.string.invalid_path);
			}if (stackTrace.contains("Invalid operation.")){
				return AppInfo.getResourceName(context, R.string.invalid_operation);
			}if (stackTrace.contains("Invalid file size.")){
				return AppInfo.getResourceName(context, R.string.invalid_file_size);
			}if (stackTrace.contains("Bad or expired access token.")){
				return AppInfo.getResourceName(context, R.string.expired_access_token);
			}if (stackTrace.contains("Bandwidth limit reached")){
				return AppInfo.getResourceName(context, R.string.bandwidth_limit_reached);
			}
			return null;
		}
		// ExtractJob must appear in the trace together with both "Cannot create" and "Bad
		// address".
		if (stackTrace.contains("ExtractJob")
				&& (stackTrace.contains("Cannot create")
						&& stackTrace.contains("Bad address"))) {
			return AppInfo.getResourceName(context, R.string.path_in_archive_too_long);
		}
		return null;
	}

	/**
	 * Walks the cause chain. For a MultiException it first recurses into each suppressed
	 * throwable, then continues with that exception's own cause. A null start returns false.
	 */
	private static boolean hasOutOfMemory(Throwable t) {
		for (; t != null; t = t.getCause()) {
			if (t instanceof OutOfMemoryError) {
				return true;
			} else if (t instanceof MultiException) {
				MultiException e = (MultiException) t;
				for (Throwable suppressed : e.suppressed) {
					if (hasOutOfMemory(suppressed)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same traversal as hasOutOfMemory and returns the first VolumeNotFoundException
	 * found, searching suppressed lists depth first. Its volumeName is reduced to a bare file
	 * name.
	 */
	private static String findVolumeName(Throwable t) {
		for (; t != null; t = t.getCause()) {
			if (t instanceof VolumeNotFoundException) {
				final VolumeNotFoundException e = (VolumeNotFoundException) t;
				return FileUtils.getFileName(StringUtils.asString(e.volumeName));
			} else if (t instanceof MultiException) {
				final MultiException multi = (MultiException) t;
				for (Throwable suppressed : multi.suppressed) {
					final String volumeName = findVolumeName(suppressed);
					if (volumeName != null) {
						return volumeName;
					}
				}
			}
		}
		return null;
	}

}
