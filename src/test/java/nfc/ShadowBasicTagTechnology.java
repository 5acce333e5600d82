package nfc;

import org.robolectric.annotation.Implements;

// Lets the framework's own tag code run against the card stand-in.
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {
}
