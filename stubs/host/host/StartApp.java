// The start command's host: runs SensorInterface as a phone would (see Phone), with the box on
// -Dprotocol=ble|serial sending -Dmessages, and prints what the screen and the box show.
package host;

import com.selravik.esi.SensorInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone().withBox("serial".equals(System.getProperty("protocol")));
        phone.vendor.answers.put("/getApkData.php", "{\"versionCode\":1,\"url\":\"https://example.org/a\"}");
        phone.vendor.answers.put("/getFirmwareDate.php", "{\"date\":\"20250101\",\"url\":\"https://example.org/f\"}");
        phone.start();
        for (String message : System.getProperty("messages", "85:23.5").split(",")) {
            if (!phone.send(message)) {
                System.out.println("The box could not send " + message + ": no link");
            }
            phone.pump(1000);
        }
        phone.pump(2000);
        SensorInterface app = phone.activity;
        System.out.printf("Banner: %s%nEthanol gauge: %s, text: %s%nFuel temp gauge: %s, text: %s%n"
                        + "New app button shown: %s, new firmware button shown: %s%nBox received: %s%n",
                app.messageBanner.getText(), app.ethanolGauge.getValue(), app.ethanolText.getText(), app.fuelTempGauge.getValue(),
                app.fuelTempText.getText(), app.primaryButton.isShown(), app.secondaryButton.isShown(), phone.box.received);
        phone.vendor.stop();
    }
}
