package com.pelredor.neo.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelredor.neo.Adapter.OfflineDblogsListAdapter;
import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.OfflineDblogActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Utils.OverlayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Show dblogs preview in local database, set click listener to open detailed dblog page.
 */
public class OfflineDblogsListFragment extends BaseFragment implements OfflineDblogsListAdapter.OnItemClickListener, DblogUploadManager.OnUploadFinish {
    /**
     * Only TYPE_OFFLINE_LIST loads a message config and starts visible; other types start hidden
     * until setUserVisibleHint(true).
     */
    public static final int TYPE_OFFLINE_LIST = 10;

    public static final int REQUEST_DB_LIST = 100;
    public static final int REQUEST_UPLOAD_ALL = 101;
    public static final int REQUEST_DELETE = 102;

    private boolean is_fragment_visible;

    private OfflineDblogsListAdapter adapter;

    private int fragment_type;
    private int last_id;
    private List<DblogUploadManager.UploadDblogBean> data = new ArrayList<>();
    private boolean is_first_request = true;
    private boolean is_no_more;
    private EditText et_search;

    public OfflineDblogsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_offline_dblogs_list, container, false);

        overlay_message = new OverlayMessage(getActivity(), this); // Overlay message create from JSON config, just messages.
        // Overlay root element and Overlay view root element.
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message); // Overlay UI manager.
        // Overlay message would be shown only if there is no data there.
        switch (fragment_type) {
            case TYPE_OFFLINE_LIST:
                is_fragment_visible = true; // Cause of ViewPager, this is shown first, so we have to send request by ourself.
                overlay_message.createInfoModel("config_messages/fragment_offline_dblogs_list.json");
                break;
        }

        // Messages first go through handleWebMessage; only when it returns true are the local
        // request codes below handled.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (handleWebMessage(msg)) {
                    int request_code = msg.arg1;
                    switch (msg.what) {
                        case REQUEST_DB_LIST:
                            data.clear();
                            // Reverse order of beans, make newest dblog at top of the list.
                            ArrayList<DblogUploadManager.UploadDblogBean> arr = (ArrayList<DblogUploadManager.UploadDblogBean>) msg.obj;
                            for (int i = arr.size() - 1; i >= 0; i--) {
                                data.add(arr.get(i));
                            }
                            overlay_manager.hideLoadingOnSuccess(request_code);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // The empty tip is shown after the adapter update, so an empty local
                            // database still shows a message instead of a blank list.
                            if (data.size() == 0) {
                                overlay_manager.showEmptyMessage(request_code);
                            }
                            break;
                        case REQUEST_UPLOAD_ALL:
                            app.Tip(R.string.tip_finish_uploading_all_offline_dblogs);
                            // adapter is used without a null check here; these messages come only
                            // from upload callbacks after onCreateView has set it.
                            adapter.notifyDataSetChanged();
                            break;
                        case REQUEST_DELETE:
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        };

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linear_layout_manager);
        adapter = new OfflineDblogsListAdapter(getContext(), data);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        setUserVisibleHint(is_fragment_visible); // So it can send request when this is first shown up.
        return view;
    }

    /**
     * Everything is read from the local database at once, so the refresh flag only resets state;
     * there is no paging.
     */
    public void sendRequest(boolean is_refresh) {
        if (is_refresh) { // Should clear everything and request the 1st page.
            is_no_more = false;
            is_first_request = true;
            data.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        readDataFromDB();
    }

    public void uploadAllDblogs() {
        DblogUploadManager upload_manager = new DblogUploadManager(getActivity(), "config_messages/activity_tagnow.json");
        upload_manager.setOnUploadFinish(this);
        ArrayList<DblogUploadManager.UploadDblogBean> dblogs = OfflineDblogManager.getInstance(getActivity()).getAllOfflineDblogs();
        // With no offline dblogs no upload manager work starts, so onUploadFinish is never called.
        if (dblogs.size() > 0)
            upload_manager.prepareToCreate(dblogs, false, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("fragment_type"))
                fragment_type = b.getInt("fragment_type");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If it is visible and there is no data yet, will directly send data request.
        // else will send request according to its status.
        is_fragment_visible = isVisibleToUser;
        // Before onCreateView has made the handler, onCreateView asks again.
        if (isVisibleToUser && data.size() == 0 && handler != null)
            sendRequest(true); // for the first time to get list.
    }

    @Override
    public void onItemClickListener(int position, DblogUploadManager.UploadDblogBean data) {
        Intent intent = new Intent(getActivity(), OfflineDblogActivity.class);
        intent.putExtra("dblog_id", data.offline_dblog_id);
        startActivity(intent);
    }

    private void readDataFromDB() {
        // The database read runs on a worker thread and passes the result to the handler, which
        // clears data again so a repeated read never duplicates rows.
        new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<DblogUploadManager.UploadDblogBean> arr = OfflineDblogManager.getInstance(app).getAllOfflineDblogs();
                Message msg = handler.obtainMessage();
                msg.obj = arr;
                msg.arg1 = REQUEST_DB_LIST;
                msg.what = REQUEST_DB_LIST;
                msg.sendToTarget();
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * The whole list is scanned and the last match wins; removal happens after the loop, so
     * modifying the list while iterating is avoided.
     */
    private void removeDblog(int dblog_id) {
        if (data.size() > 0) {
            int count = 0;
            int remove_id = -1;
            for (DblogUploadManager.UploadDblogBean dblog : data) {
                if (dblog.offline_dblog_id == dblog_id) {
                    remove_id = count;
                }
                count++;
            }
            if (remove_id != -1)
                data.remove(remove_id);
        }
    }

    @Override
    public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
        // Each finished upload is removed from the list and the local database; after the last one
        // the list is cleared and the finish tip is shown.
        removeDblog(dblog.offline_dblog_id);
        handler.sendEmptyMessage(REQUEST_DELETE);
        if (is_finish_all) {
            data.clear(); // all finished
            handler.sendEmptyMessage(REQUEST_UPLOAD_ALL);
        }
        OfflineDblogManager.getInstance(getActivity()).deleteOfflineDblog(dblog.offline_dblog_id);
    }

    @Override
    public void onCoverImageCandidatesReady(ArrayList<CoverImage> links, DblogUploadManager.UploadDblogBean dblog) {

    }
}
