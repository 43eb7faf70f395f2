/*
 * Maps file extensions to MIME types and MIME types to icon resource ids, both filled by
 * MimeTypeParser.
 */
package unnamed;

import android.webkit.MimeTypeMap;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;

public final class MimeTypeRegistry
{
	private Map<String, String> extensionToMime = new HashMap<String, String>();
	
	Map<String, Integer> mimeToIcon = new HashMap<String, Integer>();
	
	
	public final void register(String extension, String mimeType)
	{
		mimeType = mimeType.toLowerCase();
		this.extensionToMime.put(extension, mimeType);
	}
	
	public final String getMimeType(String extension)
	{
		extension = FileUtils.getNormalizedExtension(extension);
		if (extension.length() > 0)
		{
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			String mimeType = mtm.getMimeTypeFromExtension(extension.substring(1));
			if (mimeType != null)
				return mimeType;
		}
		return MoreObjects.firstNonNull(this.extensionToMime.get(extension), "*/*");
	}
	
	public final int getIconResId(String mimeType)
	{
		Integer icon = this.mimeToIcon.get(mimeType);
		// 0 stands for no icon.
		return icon != null ? icon.intValue() : 0;
	}
}
