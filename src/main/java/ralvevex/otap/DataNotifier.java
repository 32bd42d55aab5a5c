package ralvevex.otap;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

// Clase cuerpo del thread -localizable- (Notifier)
//(escucha los eventos del puerto serie).
public class DataNotifier implements SerialPortEventListener, Runnable {
    Commands padre;

    public DataNotifier(Commands padre) {
      this.padre = padre;
      // Each instance starts its own Notifier thread, which ends as soon as run returns.
      new Thread(this, "Notifier").start();
    }

    // Control de eventos recibidos por el puerto
    //serie (solo se consulta el tipo de evento)
    public synchronized void serialEvent(SerialPortEvent ev)
    {
        ev.getEventType();
      }

    public void run()
    {
    }
  }
