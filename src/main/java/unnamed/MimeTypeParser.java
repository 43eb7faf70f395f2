/*
 * Builds a MimeTypeRegistry once from the app's mimetypes XML resource and keeps it in a static
 * field for later calls. loadRegistry binds a parser instance to the app's own package resources,
 * walks the XML events and hands each start tag named "type" to parseType, which reads that
 * element's attributes into the registry. Parse and I/O errors are logged and rethrown unchecked,
 * and the XML parser is closed on every path.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xzip.android.archiver.R;

public final class MimeTypeParser
{
	/**
	 * Set only after a full parse succeeds, so a failed load leaves it null and the next call
	 * parses again.
	 */
	private static MimeTypeRegistry registryCache = null;
	
	
	private String packageName;
	private Resources resources;
	private XmlPullParser parser;
	private MimeTypeRegistry registry;
	
	
	private MimeTypeParser(Context context, String pkgName) throws PackageManager.NameNotFoundException
	{
		this.packageName = pkgName;
		PackageManager pm = context.getPackageManager();
		this.resources = pm.getResourcesForApplication(pkgName);
	}
	
	public static MimeTypeRegistry loadRegistry(Context context)
	{
		MimeTypeRegistry registry = registryCache;
		if (registry != null)
			return registry;
		
		XmlResourceParser parser = context.getResources().getXml(R.xml.mimetypes);
		try
		{
			MimeTypeParser typeParser = new MimeTypeParser(context, context.getPackageName());
			typeParser.parser = parser;
			typeParser.registry = new MimeTypeRegistry();
			
			for (int eventType = typeParser.parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
				eventType = typeParser.parser.next())
			{
				// getName is null for events that are not tags; equals is only reached for
				// START_TAG events, where a name is present.
				String tag = typeParser.parser.getName();
				if (eventType == XmlPullParser.START_TAG)
				{
					if (tag.equals("type"))
						typeParser.parseType();
				}
			}
			return (registryCache = typeParser.registry);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch (XmlPullParserException e)
		{
			Log.e("MimeTypeParser", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		}
		catch (IOException e)
		{
			Log.e("MimeTypeParser", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
		finally
		{
			parser.close();
		}
	}
	
	private void parseType()
	{
		String extension = this.parser.getAttributeValue(null, "extension");
		String mimetype = this.parser.getAttributeValue(null, "mimetype");
		String iconName = this.parser.getAttributeValue(null, "icon");
		
		// Dropping the leading "@" leaves "type/name", which getIdentifier resolves with a null
		// type argument; with no icon attribute, or a name it cannot find (0), the type is still
		// registered, just without an icon.
		if (iconName != null)
		{
			// The icon attribute is a resource reference such as "@drawable/name"
			int iconId = this.resources.getIdentifier(iconName.substring(1), null, this.packageName);
			if (iconId > 0)
			{
				this.registry.register(extension, mimetype);
				this.registry.mimeToIcon.put(mimetype, Integer.valueOf(iconId));
				return;
			}
		}
		this.registry.register(extension, mimetype);
	}
}
