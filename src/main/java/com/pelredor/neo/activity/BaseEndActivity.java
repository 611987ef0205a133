package com.pelredor.neo.activity;

/**
 * The base of the older screens that lie at the end of a route (content, conversation, person,
 * fans and follows, gallery, gates, outline, discover, user). Each of them lays out its own title
 * bar and handles its own back button, handler and dialogs, so BaseActivity already holds all
 * that they use: the application object, the dialog ids and their fields (strId, oklistener,
 * bmid, loadingInfo), the quit receiver and isLeave.
 */
public class BaseEndActivity extends BaseActivity {

}
