/*
 * Manages the local and remote video views of a call and ties their visibility to audio recording.
 * A lazily created shared instance is set up with initCameraConfig, which puts a hidden view into
 * each non-null layout. refreshCamera, sendPreImage and receivePreImage later reveal views
 * depending on the call type read from MessageUtils, and stopRefreshCamera hides them again.
 * refreshCamera also starts recording through AudioUtils and stopRefreshCamera stops it, so the
 * two form a start/stop pair around a call.
 */
package com.belraren.udpvideo.mamager;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.belraren.udpvideo.receiver.AudioUtils;
import com.belraren.udpvideo.receiver.MessageUtils;
import com.belraren.udpvideo.view.LocalSurfaceView;
import com.belraren.udpvideo.view.RemoteSufaceView;

public class DecodeAndEnCode {
    boolean isFFmpegInit = false;

    public int remote_w, remote_h;

    Context mContext;

    public RemoteSufaceView mRemoteView;
    LocalSurfaceView mLocalView;
    LinearLayout mLayout_local,mLayout_remote;
    static DecodeAndEnCode mDecodeAndEnCode;
    /**
     * Returns the shared instance, creating it on first use; each VideoCall camera wrapper goes
     * through it.
     */
    public static DecodeAndEnCode getInstance() {

        if(mDecodeAndEnCode == null) {
            mDecodeAndEnCode = new DecodeAndEnCode();

        }
        return mDecodeAndEnCode;
    }

    /**
     * Views start INVISIBLE so nothing shows before a call; a null layout leaves its view null,
     * and every later method null-checks the view, so only one side may be configured.
     */
    public void initCameraConfig(Context context,LinearLayout mLayout_local,LinearLayout mLayout_remote){

           this.mLayout_local = mLayout_local;
           this.mLayout_remote = mLayout_remote;
        if(mLayout_local!=null) {
            mLocalView = new LocalSurfaceView(context);
            mLayout_local.addView(mLocalView);
            mLocalView.setVisibility(View.INVISIBLE);
        }else{
            mLocalView=null;
        }

       if(mLayout_remote!=null) {
           mRemoteView = new RemoteSufaceView(context);
           mLayout_remote.addView(mRemoteView);
           mRemoteView.setVisibility(View.INVISIBLE);
       }else{
               mRemoteView=null;
       }
    }

    public void stopRefreshCamera(){
        LogUtils.logTxt("stopRefreshCamera");
        // The try keeps a failure while hiding the views from skipping the recording stop below.
        try {
            if(mLocalView!=null)mLocalView.setVisibility(View.INVISIBLE);
            if(mRemoteView!=null)mRemoteView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioUtils.getInstance().stopQttRecord();
    }

    public void refreshCamera(){
        // Views are shown only for video calls, but recording starts below for every call type.
        if(MessageUtils.getInstance().getCallType() ==  MessageUtils.CallType.CALLTYPE_VIDEO) {
            if (mLocalView != null && mLocalView.getVisibility() != View.VISIBLE)
                mLocalView.setVisibility(View.VISIBLE);
            if (mRemoteView != null && mRemoteView.getVisibility() != View.VISIBLE)
                mRemoteView.setVisibility(View.VISIBLE);
        }
        AudioUtils.getInstance().startQttRecord();
    }

    /**
     * Reveals only the local view, and only for video and view-door call types.
     */
    public  void sendPreImage(){
        if(MessageUtils.getInstance().getCallType() ==  MessageUtils.CallType.CALLTYPE_VIDEO || MessageUtils.getInstance().getCallType() ==  MessageUtils.CallType.CALLTYPE_VIEWDOOR) {
            if (mLocalView != null && mLocalView.getVisibility() != View.VISIBLE)
                mLocalView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Counterpart of sendPreImage for the remote view, under the same call-type condition.
     */
    public  void  receivePreImage(){
        if(MessageUtils.getInstance().getCallType() ==  MessageUtils.CallType.CALLTYPE_VIDEO || MessageUtils.getInstance().getCallType() ==  MessageUtils.CallType.CALLTYPE_VIEWDOOR) {
            if (mRemoteView != null && mRemoteView.getVisibility() != View.VISIBLE)
                mRemoteView.setVisibility(View.VISIBLE);
        }
    }

    void log(String log) {
        System.out.println("decode-encoder->" + log);
    }
}
