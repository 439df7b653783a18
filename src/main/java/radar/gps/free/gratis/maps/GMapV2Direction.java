package radar.gps.free.gratis.maps;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import timber.log.Timber;

/**
 * Asks a directions service for a route and reads its XML answer: the route's points (each step's
 * start and the last step's end), the end address and the distance in metres. The system property
 * "radar.directions.url" points at another service.
 */
public class GMapV2Direction {

    static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/directions/xml";

    /**
     * The answer to a request from one point to another, or null when there is no route or the
     * service can't be reached.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        String url = String.format(Locale.US, "%s?origin=%f,%f&destination=%f,%f&sensor=false&units=metric&mode=%s",
                System.getProperty("radar.directions.url", DEFAULT_URL),
                start.latitude, start.longitude, end.latitude, end.longitude, mode);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                return "OK".equals(text(doc.getDocumentElement(), "status")) ? doc : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Timber.e(e, "No directions from %s", url);
            return null;
        }
    }

    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(location(child(step, "start_location")));
            if (i == steps.getLength() - 1) {
                points.add(location(child(step, "end_location")));
            }
        }
        return points;
    }

    public String getEndAddress(Document doc) {
        return text(leg(doc), "end_address");
    }

    /**
     * The whole route's distance in metres (the leg's, not a step's).
     */
    public int getDistanceValue(Document doc) {
        return Integer.parseInt(text(child(leg(doc), "distance"), "value"));
    }

    private static Element leg(Document doc) {
        return (Element) doc.getElementsByTagName("leg").item(0);
    }

    private static LatLng location(Element element) {
        return new LatLng(Double.parseDouble(text(element, "lat")), Double.parseDouble(text(element, "lng")));
    }

    /** The first child element with that name (not a deeper one). */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }
}
