/*
 * Robolectric gap: Robolectric's own SigningInfo shadow answers null signers, and two null signer
 * lists compare equal unchecked. This empty shadow replaces it, so the real SigningInfo runs.
 */
package app.torsarix.bot;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
