// Stands in for credentials-play-services-auth's CredentialProviderMetadataHolder (not served): the manifest
// <service> whose meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY names the provider class the real
// androidx.credentials library loads (CredentialProviderPlayServicesImpl here).
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
