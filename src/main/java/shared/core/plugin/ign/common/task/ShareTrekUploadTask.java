package shared.core.plugin.ign.common.task;

import android.net.Uri;

import com.at.ewalk.plugin.ign.activity.ShareTrekToIgnRandoActivity;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.service.ShareTrekToIgnRandoService;
import com.at.ewalk.plugin.ign.service.ShareTrekToIgnRandoService.UploadError;

import common.util.AppDirUtils;

/**
 * Uploads a trek file to the user's IGN Rando space as a circuit, then tells the service's
 * activity, if any, how it went.
 */
public class ShareTrekUploadTask implements Runnable {
	/** Where the IGN Rando server takes circuits, after its base URL. */
	public static final String CIRCUIT_PATH = "/circuits";

	public final ShareTrekToIgnRandoService service;
	public final Uri trekUri;

	public ShareTrekUploadTask(ShareTrekToIgnRandoService service, Uri trekUri) {
		this.service = service;
		this.trekUri = trekUri;
	}

	@Override
	public void run() {
		if (!AppDirUtils.isNetworkAvailable(service)) {
			service.failUpload(UploadError.NO_INTERNET_ACCESS);
			return;
		}
		String idign = PluginFeatures.getIgnId(service);
		if (idign == null) {
			service.failUpload(UploadError.NO_IDIGN);
			return;
		}
		try {
			String xml = service.buildCircuitXml(trekUri, idign);
			service.postCircuit(AppDirUtils.getIgnRandoServerUrl(service) + CIRCUIT_PATH, xml);
		} catch (ShareTrekToIgnRandoService.UploadException e) {
			UploadError error = UploadError.IGN_RANDO_ERROR;
			error.detail = e.reason;
			service.failUpload(error);
			return;
		} catch (Exception e) {
			service.failUpload(UploadError.UNKNOWN_ERROR);
			return;
		}
		service.state = ShareTrekToIgnRandoService.UploadState.UPLOAD_DONE;
		if (service.callback != null) {
			ShareTrekToIgnRandoActivity activity = (ShareTrekToIgnRandoActivity) service.callback;
			activity.runOnUiThread(activity::showUploadDone);
		}
	}
}
