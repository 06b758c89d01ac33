// Plain stand-in for GeckoView's AllowOrDeny, which no registry here serves.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
