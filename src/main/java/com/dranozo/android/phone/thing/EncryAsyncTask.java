/*
 * Runs encryption or decryption in the background for a list of things and their attachment files.
 * doInBackground applies the change to each thing in the list from ThingSys.expandWithChildren.
 * When encrypting, the record's flag is set first and then each attachment file is marked. When
 * decrypting, the flag is cleared only if every file of that thing was unmarked. When the task was
 * started by the set-encrypt event and no exception escaped, onPostExecute then runs
 * ThingSys.encryptAll.
 */
package com.dranozo.android.phone.thing;

import app.http.AnnexFileCrypto;

import android.content.Context;
import android.os.AsyncTask;

import app.service.ItemService;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.List;

import annex.AnnexEntry;

/**
 * 加密或解密的后台异步任务
 */
public class EncryAsyncTask extends AsyncTask<String, Integer, Boolean>
{
    private Context mContext;        //上下文
    private List<Thing> mNotes;        //List<Thing> 列表
    private boolean mIsTouchSetEncryEvent = false;        //true 代表由设置加密事件触发
    private boolean mIsEncrypt = false;    //true 代表要加密

    /**
     * 构造方法
     *
     * @param context                 上下文
     * @param notes                   要被加/解密的列表
     * @param isEncrypt               true 代表要加密
     * @param isTouchSetEncryEventArg 是否由设置加密事件触发
     */
    public EncryAsyncTask(Context context, List<Thing> notes, boolean isEncrypt,
                          boolean isTouchSetEncryEventArg)
    {
        super();
        mIsTouchSetEncryEvent = isTouchSetEncryEventArg;
        mNotes = notes;
        mContext = context;
        mIsEncrypt = isEncrypt;
    }

    /**
     * 加解密主要方法
     */
    private void dataAndAnnexEncryDecry()
    {
        // An empty or null list does nothing, yet doInBackground still reports success.
        if (mNotes == null || mNotes.size() < 1)
            return;

        ThingSys ts = new ThingSys();
        List<Thing> notes = ts.expandWithChildren(mNotes);

        //附件目录
        String annexDir = AnnexUtil.getAnnexDir(mContext);

        for (Thing item : notes)
        {
            if (mIsEncrypt)
            {
                //先修改数据，再加密文件
                ThingSys.setEncrypt(item, mIsEncrypt);
                encryDecryAnnex(item, mIsEncrypt, annexDir);
            } else
            {
                //解密文件，如果成功了再修改数据
                if (encryDecryAnnex(item, mIsEncrypt, annexDir))
                {
                    ThingSys.setEncrypt(item, mIsEncrypt);
                }
            }
        }
    }

    /**
     * @param isEncrypt true 代表要加密
     * @param dir       附件目录
     */
    private synchronized boolean encryDecryAnnex(Thing thing, boolean isEncrypt, String dir)
    {
        // Starts as true and turns false on any failed file, but the loop goes on, so every file
        // is still tried.
        boolean result = true;
        List<AnnexEntry> list = ItemService.loadItemsOf(
                thing.getThingId(), thing.getRecurId());
        for (AnnexEntry _file : list)
        {
            try
            {
                if (isEncrypt)
                {
                    // The path is the directory plus the file name, so annexDir must end with a
                    // separator.
                    AnnexFileCrypto.addMarkerToFile(dir + _file.getFileName(), dir);
                } else
                {
                    AnnexFileCrypto.stripMarkerFromFile(dir + _file.getFileName(), dir);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onPreExecute()
    {

    }

    @Override
    public Boolean doInBackground(String... params)
    {
        try
        {
            // Any exception that escapes the loop stops the rest of the things and turns the
            // result into false; the params are not read.
            dataAndAnnexEncryDecry();
        } catch (Exception ex)
        {
            //异常直接返回失败
            return false;
        }
        return true;
    }

    @Override
    public void onProgressUpdate(Integer... values)
    {
    }

    @Override
    public void onPostExecute(Boolean result)
    {
        // encryptAll runs on the main thread, and only after a successful run that came from the
        // set-encrypt event.
        if (result && mIsTouchSetEncryEvent)
        {
            new ThingSys().encryptAll();
        }
    }

    @Override
    public void onCancelled()
    {

    }
}
