/*
 * Background service that uploads orders queued in the local database to the server one at a time.
 * A countdown started in onCreate calls vigia about every 15 minutes and restarts itself after 75
 * minutes, so polling continues while the service lives. vigia picks today's oldest order with
 * sent=2; sendOrder builds its parameters from the order and detail rows, posts them on a new
 * thread and handles the reply on the calling thread. An accepted or refused order is updated and
 * vigia runs again at once, draining a backlog. The fields order, totalContent, idOrderx and
 * result pass state between these steps, and each sendOrder call overwrites them.
 */
package services.veldeza.pmarket;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.imprimir;
import utils.veldeza.pmarket.utilidades;

public class SenderService extends Service {
	String   today  = "";
	String   result = "";
	String[] order  = null;

	Context  mContext;
	String   totalContent = "";
	String orders[][] = null;
	String idOrderx   = "";
	Contador counter;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		utilidades oUtilidades = new utilidades();
		// vigia reads the date again on each tick, so orders of a new day are picked up too.
		today = oUtilidades.getDate();

		// 75 minutes in total, with a tick every 15 minutes; each tick calls vigia.
		counter = new Contador(75 * 60000L, 15 * 60000L);
		counter.start();
	}

	public void restartCounter() {
		// Starts the same timer again from its full 75 minutes.
		counter.start();
	}

	public void vigia() {
		today = new utilidades().getDate();

		String auxOrder = getOneOrder();

		if (auxOrder != null)
			sendOrder(auxOrder);
	}

	/**
	 * Returns the id of the oldest order dated today with sent=2, or null when there is none or
	 * the query fails. SQLite's date() yields YYYY-MM-DD, so today must use that format for any
	 * row to match.
	 */
	public String getOneOrder() {
		String retorno = null;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		try {
			odbAdapter.openDataBase();

			String currentQuery = "select idorders from orders Where (date(dateOrder)='" + today
					+ "' AND sent=2) Order by dateOrder ASC LIMIT 1;";
			Log.d("currentQuery Queue", currentQuery);
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);

			if (cursor.moveToFirst()) {
				retorno = cursor.getString(0);
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error " + e, Toast.LENGTH_SHORT).show();
		}

		return retorno;
	}

	/**
	 * Sends a locally stored order to the server.
	 */
	public void sendOrder(String id_orderx) {
		// Cleared first so that a failed post leaves result null and the handler changes nothing.
		result = null;
		order = getOrder(id_orderx);
		totalContent = getContent(id_orderx + "");
		idOrderx = id_orderx + "";
		// An unknown id makes getOrder return null, so nothing is posted and the handler never
		// runs.
		if (order != null && order.length > 0) {

			Runnable runnable = new Runnable() {

				public void run() {
					bdFunctions oBdFunctions = new bdFunctions();

					String sellerType = oBdFunctions.getMyInfoParam(mContext, 3);
					// Parameters go in as name, value pairs; each value is a column of the order
					// row taken by position.
					ArrayList parametros = new ArrayList();
					parametros.add("mobileDate");
					parametros.add(order[1] + "");
					parametros.add("latitude");
					parametros.add(order[4] + "");
					parametros.add("longitude");
					parametros.add(order[5] + "");
					parametros.add("sellerCode");
					parametros.add(order[11] + "");
					parametros.add("sellerType");
					parametros.add(sellerType + "");
					parametros.add("customerCode");
					parametros.add(order[2] + "");
					parametros.add("content");
					parametros.add(totalContent + "");

					parametros.add("comments");
					parametros.add(order[3] + "");
					parametros.add("operation");
					parametros.add(order[6] + "");
					parametros.add("priority");
					parametros.add(order[7] + "");
					parametros.add("mobileOrder");
					parametros.add(order[0] + "");

					parametros.add("database");
					parametros.add(oBdFunctions.getParams(mContext, "databaseServer") + "");
					try {

						Post post = new Post();
						result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")
								+ "/mobile_sp/send_order.php");
					} catch (Exception e) {
						// A Toast needs a thread with a Looper, so the error is shown through the
						// handler; result stays null.
						myHandle.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "Error al conectar con el servidor. ", Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Sent on success and failure alike; handleMessage decides what to do from
					// result.
					myHandle.sendEmptyMessage(0);
				}

				// Created when the Runnable is built, on the thread that called sendOrder, so
				// handleMessage, its Toasts and its database writes run there rather than on the
				// network thread.
				Handler myHandle = new Handler() {
					public void handleMessage(Message msg) {

						// Null, "Fail" or empty leaves the order at sent=2, so the next tick
						// retries it. A refused order goes back to sent=0, out of the queue.
						if (result != null && !result.equalsIgnoreCase("Fail") && !result.equalsIgnoreCase("")) {
							// A reply starting with "<!" is treated as an HTML error page; the
							// order keeps sent=2 and is tried again on the next tick.
							if (result.startsWith("<!")) {
								Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();
							} else {
								if (result.equalsIgnoreCase("notValid")) {
									bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
									odbAdapter.openDataBase();
									ContentValues cv = new ContentValues();
									cv.put("sent", "0");
									odbAdapter.updateRecordsInDB("orders", cv, "idorders=?", new String[] { idOrderx });
									odbAdapter.close();
									// Moves on to the next queued order right away.
									vigia();
								} else if (result.startsWith("OK")) {
									utilidades oUtilidades = new utilidades();
									// For the reply "OK|17|502|88", params[1] to params[3] are
									// "17", "502" and "88": local order 17 gets sent=1,
									// idOrderServer 502 and idPrintOrder 88.
									String[] params = oUtilidades.segmentarBy(result + '|', '|');
									// verifySend sends the next queued order, which replaces order.
									String sentOrder = order[0];
									verifySend(params[1], params[2], params[3]);

									bdFunctions oBdFunctions = new bdFunctions();
									// Printing follows only for seller type "3", the same info
									// value that was posted as sellerType.
									if (oBdFunctions.getMyInfoParam(mContext, 3).equalsIgnoreCase("3")) {
										new imprimir(sentOrder, mContext, true);
									}
								}

							}
						}
					}

				};
			};

			// The post runs off the calling thread, since Android does not allow network calls on
			// the main thread.
			new Thread(runnable).start();
		}
	}

	/**
	 * Get information about an order
	 * 
	 * @return the first 13 columns of the order row, or null if not found
	 */
	public String[] getOrder(String id_order) {
		String[] response = null;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();

			String currentQuery = "select * from orders Where (idorders='" + id_order + "');";
			Log.d("currentQuery", currentQuery);
			Cursor c = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (c.moveToFirst()) {
				response = new String[13];
				do {
					for (int aux = 0; aux < 13; aux++) {
						response[aux] = c.getString(aux);
					}

				} while (c.moveToNext());
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "ErrorM " + e, Toast.LENGTH_SHORT).show();
		}
		return response;
	}

	/**
	 * Content Information
	 * 
	 * @return one entry per detail row:
	 *         ordered|changed|changeType|totalOrdered|totalChanged|totalNeto|totalDiscount|totalTax|totalPoints|productCode;
	 */
	public String getContent(String idOrder) {
		String Content = "";
		String[][] details = null;

		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();

			String currentQuery = "select * from orderDetails Where (idorders='" + idOrder + "');";
			Log.d("currentQuery", currentQuery);
			Cursor c = odbAdapter.selectRecordsFromDB(currentQuery, null);
			int b = 0;
			if (c.moveToFirst()) {
				// Sized from the row count, so b indexes each row exactly once.
				details = new String[c.getCount()][11];
				do {
					for (int aux = 0; aux < 11; aux++) {
						details[b][aux] = c.getString(aux);
					}
					b++;
				} while (c.moveToNext());
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error " + e, Toast.LENGTH_SHORT).show();
		}

		if (details != null) {
			for (String[] row : details) {
				String code = row[1];
				String ordered = row[2];
				String changed = row[3];
				String ChangeType = row[4];
				String totalOrdered = row[5];
				String totalChanged = row[6];
				String totalNeto = row[7];
				String totalDiscount = row[8];
				String totalTax = row[9];
				String totalPoints = row[10];
				Content += ordered + "|" + changed + "|" + ChangeType + "|" + totalOrdered + "|" + totalChanged + "|"
						+ totalNeto + "|" + totalDiscount + "|" + totalTax + "|" + totalPoints + "|" + code + ";";
			}
			return Content;
		}

		return Content;
	}

	/**
	 * Marks the order as sent, stores the server ids and checks for the next
	 * pending order.
	 */
	public void verifySend(String ind, String id_server, String id_print) {
		try {
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(SenderService.this);
			odbAdapter.openDataBase();

			ContentValues cv = new ContentValues();
			cv.put("sent", "1");
			cv.put("idOrderServer", id_server);
			cv.put("idPrintOrder", id_print);
			// WHERE
			String[] wargs = { ind + "" };
			odbAdapter.updateRecordsInDB("orders", cv, "idorders=?", wargs);

			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, " Error " + e, Toast.LENGTH_SHORT).show();
		}
		vigia();
	}

	public class Contador extends CountDownTimer {

		public Contador(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			restartCounter();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Runs on the thread that started the timer, which is the main thread when started
			// from onCreate.
			vigia();
		}

	}

}
