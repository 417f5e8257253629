package com.dorrotec.monitorvzljoter;

import android.app.Service;
import android.content.Intent;
import android.nfc.tech.NfcV;
import android.os.DeadObjectException;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Service Класс, в котором выполняется процесс поиска связи. Он запускается в отдельном потоке и работает в фоновом режиме. */

public class Nfcv_connection extends Service
{
    private ExecutorService es; //пул потоков
    private static volatile boolean Check = true;
    public static NfcV NfcVTag;
    private static volatile boolean isRunning;
    public static volatile int iState; //статус связи
    private Intent intent;
    public static int delay_time = 1000;
    private final int PERIODIC_EVENT_TIMEOUT = 1000;
    private static boolean isReconnecting = false;
    private static byte modbus_request_extend = 1; //Modbus

    public static boolean getServiceState ()
    {
        return isRunning;
    }

    public static boolean getCheck()
    {
        return Check;
    }

    public static void setCheck(boolean check)
    {
        Check = check;
    }

    public static int getState()
    {
        return iState;
    }

    public static byte getModbusRequestExtend()
    {
        return modbus_request_extend;
    }

    /** Устанавливает следующее значение; при значении <= 0 или 127 счёт начинается снова с 1. */
    public static void setModbusRequestExtend(byte modbus_request_extend_)
    {
        // Values of 0 or below and 127 wrap to 1, anything else is incremented, so the result
        // stays in 1..127. Example: 5 gives 6, 127 gives 1, -3 gives 1.
        modbus_request_extend = (byte)((((modbus_request_extend_ <= 0) | (modbus_request_extend_ == 127)) ?  1 : ++modbus_request_extend_) & 0xff);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
        // A single thread means repeated start commands queue their Run loops one after another
        // instead of polling in parallel.
        es = Executors.newFixedThreadPool(1);

    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        es.execute(new Run());

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy()
    {
        super.onDestroy();
        es.shutdownNow(); // прерывает цикл проверки
    }


    /** Процедура, в которой происходит проверка статуса связи */
    class Run implements Runnable
    {
        public Run ()
        {
            isRunning = true;
            NfcVTag = MainActivity.getNfcvTag();
        }

        public void run ()
        {
            // The broadcast intent is built once and reused, so each pass overwrites the
            // "param_status" extra.
            intent = new Intent(MainActivity.BROADCAST_STATE);
            // The loop runs until setCheck(false) is called or the service is destroyed. Check is
            // static, so it must be reset to true before a new start can loop again.
            while (Check)
            {

                 try
                 {
                     CheckConnectionState();
                 } catch (android.os.DeadObjectException e)
                 {
                 }

                 try
                 {
                     TimeUnit.MILLISECONDS.sleep(PERIODIC_EVENT_TIMEOUT);
                 }
                 catch (InterruptedException e)
                 {
                     break;
                 }
            }
            // isRunning becomes false only after the loop ends.
            stop();
        }

        void stop ()
        {
            isRunning = false;
        }
    }

    /** Проверка связи с терминалом и установка статуса. */
    private void CheckConnectionState () throws android.os.DeadObjectException
    {
        // The tag is fetched again on every pass because the activity may replace it or clear it
        // to null between checks.
        NfcVTag = MainActivity.getNfcvTag();
        if (NfcVTag != null)
        {
            if (NfcVTag.isConnected())
            {
                iState = 1;   //Связь есть
                isReconnecting = false;
            }
            else
            {
                // One missed isConnected check still reports state 1. Only a second consecutive
                // miss reports 2, so a brief drop does not flicker the status.
                if (!isReconnecting) //первая потеря связи: до следующей проверки считаем, что все в порядке
                {
                    iState = 1;
                    isReconnecting = true;
                }
                else                               iState = 2; //связь потеряна повторно
            }
        }
            else    {    iState = 0; } //метка отсутствует

        intent.putExtra("param_status", iState);
        sendBroadcast(intent);
    }
}
