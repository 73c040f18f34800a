/*
 * Declares getId and getToken, both returning i_2; getToken takes a forceRefresh flag.
 */
package firebase.installations;

import y4.i_2;

public interface InstallationSource {
  i_2<String> getId();

  i_2<com.google.firebase.installations.g_2> getToken(boolean forceRefresh);
}
