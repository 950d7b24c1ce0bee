/*
 * Asks the public OSRM server for the driving distance between two points and returns it in
 * kilometres. route checks both points, sends one GET with timeouts and a cap on the reply size,
 * and hands the body to distance for parsing.
 */
package id.biz.satset.delivery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class RouteNetwork {
	public static double route(double[] pickup, double[] destination) throws Exception {
		checkCoordinates(pickup);
		checkCoordinates(destination);
		// OSRM takes longitude first, so index 1 comes before index 0 for each point.
		String url = String.format(Locale.US, "https://router.project-osrm.org/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=false",
			pickup[1], pickup[0], destination[1], destination[0]);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(12_000);
			connection.setRequestProperty("User-Agent", "SatSetCustomer/5.3.60 KotaBatu");
			// Any status other than 200 fails before the body is read.
			if (connection.getResponseCode() != 200) throw new IOException("Route request failed");
			StringBuilder body = new StringBuilder();
			try (BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = input.readLine()) != null) {
					body.append(line);
					// The cap is checked after each line, so reading stops once the body passes 1
					// MiB.
					if (body.length() > 1_048_576) throw new IOException("Route response too large");
				}
			}
			return distance(body.toString());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Index 0 is latitude, within 90 either way, index 1 longitude, within 180; fewer than two
	 * values, NaN or infinity throw.
	 */
	static void checkCoordinates(double[] point) {
		if (point == null || point.length < 2 || Double.isNaN(point[0]) || Double.isInfinite(point[0])
			|| Double.isNaN(point[1]) || Double.isInfinite(point[1]) || Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) {
			throw new IllegalArgumentException("Invalid coordinates");
		}
	}

	static double distance(String payload) throws Exception {
		JSONObject response = new JSONObject(payload);
		// A reply without code counts as Ok; only the first route is used.
		if (!"Ok".equals(response.optString("code", "Ok"))) throw new IOException("Route unavailable");
		double meters = response.getJSONArray("routes").getJSONObject(0).getDouble("distance");
		if (Double.isNaN(meters) || Double.isInfinite(meters) || meters < 0) throw new IOException("Invalid distance");
		// For example 2500 metres becomes 2.5.
		return meters / 1000.0;
	}
}
