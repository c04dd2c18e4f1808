/*
 * Labels the surroundings as indoor or outdoor from one GNSS reading. It uses the mean signal
 * strength of the four strongest measurements and the number of measurements. convert gathers
 * these two features, and classifyByCn0 applies a two-step threshold rule to them.
 */
package com.bramerel.positioning.positioning;

import android.location.GnssMeasurement;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

/**
 * <p>
 * 依据GNSS信号强度判断当前用户的环境。
 * <p>
 */
public class GnssIndoorClassifier extends ReadingConverter {

    public Environment classify(Double[] parameters) {
        return classifyByCn0(parameters);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public Environment convert(GnssReading gnssReading) {
        if (gnssReading == null) {
            // 信号丢失时判断为室内
            return Environment.INDOOR;
        }
        List<GnssMeasurement> gnssMeasurements = gnssReading.getGnssMeasurements();
        if (gnssMeasurements == null || (gnssMeasurements.size() == 0)) {
            // 信号丢失时判断为室内
            return Environment.INDOOR;
        }
        // 前4强信号均值
        double top4Cn0 = averageTopCn0(gnssMeasurements, 4);

        int count = gnssMeasurements.size();
        return classify(new Double[] {(double) count, top4Cn0});
    }

    public final Environment classifyByCn0(Double[] parameters) {
        // parameters[1] holds the top-four mean and parameters[0] the count. Example: a mean of 25
        // with 20 measurements gives INDOOR, while a mean of 30 gives OUTDOOR at any count.
        if (parameters[1] <= 27.375) {
            return classifyByCount(parameters);
        }
        return Environment.OUTDOOR;
    }

    public final Environment classifyByCount(Double[] parameters) {
        if (parameters[0] <= 33.5) {
            return Environment.INDOOR;
        }
        return Environment.OUTDOOR;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public final double averageTopCn0(List<GnssMeasurement> gnssMeasurements, int size) {
        double result = 0;
        if (size < 0) {
            return result;
        }
        List<Double> cn0Values = gnssMeasurements.stream()
                .map(GnssMeasurement::getCn0DbHz)
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        // With fewer values than requested, the sum is still divided by size, so missing values
        // count as zero: 30, 28 and 26 with a size of 4 give 21. A size of 0 takes an empty
        // sublist, which has no average, so the result stays 0.
        if (cn0Values.size() >= size) {
            OptionalDouble average = cn0Values.subList(0,size).stream().mapToDouble(x -> x).average();
            if (average.isPresent()) {
                result = average.getAsDouble();
            }
        } else {
            result = cn0Values.stream().mapToDouble(x -> x).sum() / size;
        }

        return result;
    }
}
