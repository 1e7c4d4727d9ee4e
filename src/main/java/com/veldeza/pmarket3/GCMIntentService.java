package com.veldeza.pmarket3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bd.veldeza.pmarket.bdAdapter;

import com.google.android.gcm.GCMBaseIntentService;

	/**
	 * Handles GCM callbacks; registration results are only logged, and messages act only on
	 * operation 7.
	 */
	public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
			super("YOUR_GCM_SENDER_ID");
		}
	
	@Override
        protected void onRegistered(Context context, String regId) {
                Log.d("GCMTest", "Estado de Registro: Registrado OK: " + regId);
        }

        @Override
        protected void onUnregistered(Context context, String regId) {
                Log.d("GCMTest", "Estado de Registro: Desregistrado OK.");
        }

        @Override
        protected void onError(Context context, String errorId) {
                Log.d("GCMTest", "Estado de Registro: Error -> " + errorId);
        }
        
        @Override
        protected void onMessage(Context context, Intent message) {
               // The operation extra must hold a decimal integer string; any code other than 7 is
               // ignored.
               int opcode = Integer.parseInt(message.getStringExtra("operation"));
               String content =  message.getStringExtra("content");
               String sender =  message.getStringExtra("sender");
               String fecha =  message.getStringExtra("dateSend");
               Log.d("GCMTest","Fecha:" + fecha);
               switch (opcode) {
               case 7: 
            	   // The message is stored before notifying, so the inbox opened from the
            	   // notification can read the new row.
            	   saveMessage(sender,content,fecha);
            	   NotificationStatus(context);
            	   break;
            	   }
        }
        
        public void NotificationStatus(Context context) {
            //Encontrar al elemento NotificationManager xa poder lanzar un mensaje desde una clase que no es activity (GCM)

        	//cerrar la bandeja de entrada y volver a abrirla
            if (messageInbox.oMessageInbox != null) {
            	messageInbox.oMessageInbox.finish();
            	// Clearing the static reference stops a later call from finishing the same
            	// activity again.
            	messageInbox.oMessageInbox = null;
            }
             //Con este intent lanzamos la nueva actividad
	        Intent notificationIntent = new Intent(context, com.veldeza.pmarket3.messageInbox.class);
	        //Referencia el objeto para lanzar notificaciones
	        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(R.drawable.ic_launcher, "Hola! tienes un nuevo mensaje", System.currentTimeMillis());
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	        //Opciones de la notificación
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        // Auto-cancel removes the notification once the user taps it.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        //Título de la notificación y texto
	        notification.setLatestEventInfo(context, "Nuevo mensaje", "Pulsa aqu\u00ed para ir a la bandeja de entrada", contentIntent);
	        // A fixed id of 0 makes each new message replace the earlier notification instead of
	        // adding another.
	        manager.notify(0, notification);

        }
        
        //Funcion para guardar un mensaje recibido en la tabla messages de la base de datos interna
        public void saveMessage(String nameSender,String content,String dateSend) {
        	// Any failure is only logged, so the notification is still shown when saving fails.
        	try {
        		//Crear una instancia para la comunicación con la bbdd
        		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this.getApplicationContext());
  		        //Abrir componente de base de datos
  		        odbAdapter.openDataBase();
  	    		//Preparar el registro
  	    		ContentValues cv = new ContentValues();
      	    	// String concatenation stores a null extra as the text "null"; senderName has no
      	    	// prefix and stays null.
      	    	cv.put("dateSend",  "" + dateSend);
      	    	cv.put("body", "" + content);
      	    	cv.put("senderName", nameSender);
      	    	cv.put("operation", "0");
      	    	cv.put("status", "1");
      	    	//Insertar registro
      	    	long rc = odbAdapter.insertarRegistrosEnDB("messages", null, cv);
      	    	Log.i("Mensaje", "Mensaje nuevo " + rc);
      	    	//Cerrar base de datos
      	    	odbAdapter.close();
        	}
        	catch (Exception e) {
                Log.i("Un mensaje", "error  " + e.getMessage());
              }
      	    Log.d("Inserci\u00f3n", "Finalizada");
	        }
        
}
