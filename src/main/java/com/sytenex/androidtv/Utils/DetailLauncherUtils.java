/*
 * Opens the detail screen for a catalog item. The item is fetched off the main thread, then the
 * main thread picks one of three activities to start and the extras to send. Calls.getProgram or
 * Calls.getVideo runs on a one-shot single-thread executor. The result is posted back through a
 * main-looper Handler, so all Activity and Toast calls happen on the UI thread. A second
 * background fetch is made only for the Constants.SOMOS_CINE_PROGRAM_ID program. Every failure
 * path ends in the same error_get_info_element toast: missing arguments, a null fetch result, or
 * an exception.
 */
package com.sytenex.androidtv.Utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.ProgramaActivity;
import com.sytenex.androidtv.Activity.ProgramaMovieActivity;
import com.sytenex.androidtv.Activity.VideoWithoutProgramaActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Genero;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.SubType;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailLauncherUtils {

    /**
     * A null activity makes the call a silent no-op. isAutoPlay is forwarded as an extra to
     * whichever activity is chosen. subType is only consulted in the movie branch and may be null.
     */
    public static void goProgramaActivity(BaseActivity activity, String initialItemId, String initialItemContentType, SubType subType, boolean isAutoPlay){
        if (activity!=null){
            try {
                // Both values are required because the type picks the endpoint and both are
                // forwarded. Without them the error toast is shown at once on the caller's thread.
                if (initialItemId!=null && initialItemContentType!=null){
                    // A fresh executor per call, so concurrent calls share no thread or queue.
                    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                    singleThreadExecutor.execute(() -> {
                        try {
                            Item fetchedItem = null;
                            // This is a substring match: any content type containing "program"
                            // uses the program endpoint, and everything else, including "video",
                            // uses the video endpoint.
                            if (initialItemContentType.contains("program")){
                                fetchedItem = Calls.getProgram(initialItemId);
                            }else{
                                fetchedItem = Calls.getVideo(initialItemId);
                            }
                            final Item item = fetchedItem;
                            if (item!=null){
                                // Starting activities and showing toasts must happen on the UI
                                // thread, so the decision runs inside this posted runnable.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        // Stays false unless the item has genres, has no program
                                        // reference, has content type exactly "video", and one of
                                        // its genre ids equals the fixed id below.
                                        boolean isEfectivoUnoStandUp = false;
                                        if (item.getGeneros()!=null) {
                                            String idEfectivoUnoStandPop = "166470";
                                            // Items with a program reference skip the genre scan
                                            // entirely, so they can never take the first branch.
                                            if (item.getProgramIdByProgramRef()!=null) {

                                            } else {
                                                if (item.getContentType() != null) {
                                                    if (item.getContentType().equals("video")) {
                                                        for (Genero genero : item.getGeneros()) {
                                                            if (genero.getGeneroId() != null) {
                                                                if (genero.getGeneroId().equals(idEfectivoUnoStandPop)) {
                                                                    isEfectivoUnoStandUp = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Intent intent = null;
                                        // Branch order decides the target: genre flag, then a
                                        // video with no program, then the special program id, then
                                        // the movie subtype, and otherwise ProgramaActivity.
                                        if (isEfectivoUnoStandUp){
                                            intent = new Intent(activity, VideoWithoutProgramaActivity.class);
                                            intent.putExtra("com.sytenex.androidtv.key_video_without_programa_activity_initial_item_id", item.getId());
                                            intent.putExtra("com.sytenex.androidtv.key_video_without_programa_activity_autoplay", isAutoPlay);
                                            activity.startActivity(intent);
                                        }else{
                                            // Uses the caller-supplied content type, not the
                                            // fetched item's. A null and an empty program
                                            // reference both count as having no program.
                                            if ("video".equals(initialItemContentType) && (item.getProgramIdByProgramRef() == null || item.getProgramIdByProgramRef().isEmpty())){
                                                intent = new Intent(activity, VideoWithoutProgramaActivity.class);
                                                intent.putExtra("com.sytenex.androidtv.key_video_without_programa_activity_initial_item_id", item.getId());
                                                intent.putExtra("com.sytenex.androidtv.key_video_without_programa_activity_autoplay", isAutoPlay);
                                                activity.startActivity(intent);
                                            }else {
                                                // Compares the requested id, so only a request for
                                                // exactly that program opens it as a movie.
                                                if (initialItemId.equals(Constants.SOMOS_CINE_PROGRAM_ID)) {
                                                    //Se abre como película con su primer vídeo
                                                    final ExecutorService movieExecutor = Executors.newSingleThreadExecutor();
                                                    movieExecutor.execute(() -> {
                                                        // Runs on a second worker thread because this is
                                                        // another network call. It asks for page 1 with
                                                        // Constants.MULTIMEDIA_TYPE_COMPLETE,
                                                        // MULTIMEDIA_DATE_EMISSION_DESC and the default
                                                        // size.
                                                        Api programVideos = Calls.getProgramVideos(initialItemId, Constants.MULTIMEDIA_TYPE_COMPLETE, Constants.MULTIMEDIA_DATE_EMISSION_DESC, 1, Constants.CALL_DEFAULT_SIZE);
                                                        new Handler(Looper.getMainLooper()).post(() -> {
                                                            if (programVideos != null) {
                                                                Intent movieIntent = new Intent(activity, ProgramaMovieActivity.class);
                                                                // The movie screen gets the id of the first video on
                                                                // the returned page, unlike the subtype branch
                                                                // below, which passes the requested id.
                                                                movieIntent.putExtra("com.sytenex.androidtv.key_programa_movie_activity_initial_item_id", programVideos.getPage().getItems().get(0).getId());
                                                                movieIntent.putExtra("com.sytenex.androidtv.key_programa_movie_activity_autoplay", isAutoPlay);
                                                                activity.startActivity(movieIntent);
                                                            } else {
                                                                try {
                                                                    Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                                                                } catch (Exception e) {}
                                                            }
                                                        });
                                                    });
                                                    // shutdown lets the already submitted task run to
                                                    // the end, then releases the thread; no further
                                                    // tasks can be queued.
                                                    movieExecutor.shutdown();
                                                } else if (subType!=null && Constants.VIDEO_SUBTYPE_MOVIE == subType.getId()){
                                                    intent = new Intent(activity, ProgramaMovieActivity.class);
                                                    intent.putExtra("com.sytenex.androidtv.key_programa_movie_activity_initial_item_id", initialItemId);
                                                    intent.putExtra("com.sytenex.androidtv.key_programa_movie_activity_autoplay", isAutoPlay);
                                                    activity.startActivity(intent);
                                                } else {
                                                    // The fallback target is the only one that also
                                                    // receives the content type.
                                                    intent = new Intent(activity, ProgramaActivity.class);
                                                    intent.putExtra("com.sytenex.androidtv.key_programa_activity_initial_item_id", initialItemId);
                                                    intent.putExtra("com.sytenex.androidtv.key_programa_activity_initial_item_content_type", initialItemContentType);
                                                    intent.putExtra("com.sytenex.androidtv.key_programa_activity_autoplay", isAutoPlay);
                                                    activity.startActivity(intent);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        try {
                                            Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                                        } catch (Exception ex) {}
                                    }
                                });
                            } else {
                                // Reached when either Calls method returns null.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {}
                                });
                            }
                        } catch (Exception e) {
                            // The fetch failed on the worker thread, so the toast has to be posted
                            // back to the main looper.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                                } catch (Exception ex) {}
                            });
                        }
                    });
                    // Same shutdown pattern: the fetch task still runs, and the executor thread
                    // ends afterwards.
                    singleThreadExecutor.shutdown();
                }else {
                    try {
                        Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {}
                }
            } catch (Exception ex) {
                try {
                    Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
            }
        }
    }
}
