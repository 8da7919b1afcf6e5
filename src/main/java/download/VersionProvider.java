/*
 * Task that returns the installed version from the database obtained from PatchService, or 0 if
 * none was stored.
 */
package download;

import com.dorvira.spicedownloader.PatchService;

import task.BaseTask;

public class VersionProvider extends BaseTask {

    public VersionProvider() {
        super(Integer.class);
    }

    @Override
    public Integer execute() {
        VersionDatabase db = PatchService.getVersionDb();
        return db.getInstalledVersion();
    }
}
