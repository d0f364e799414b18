/*
 * Turns a list of arrival predictions into one display string, soonest first, showing seconds with
 * "s" when under 60 and the prediction's minutes with "m" otherwise; seconds "45" and "600" give
 * "45s" followed by the second prediction's minutes and "m".
 */
package com.jalvenia.transportation.util;

import com.jalvenia.transportation.model.SinglePrediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PredictionHelper
{
    public static String createPredictionStringFrom(List<SinglePrediction> routePredictions)
    {
        // A null or empty list yields a fixed message instead of an empty string.
        if (routePredictions != null && routePredictions.size() != 0)
        {
            StringBuilder sb = new StringBuilder("");

            List<SinglePrediction> sortedPredictions = getSorted(routePredictions);
            int counter = 0;
            for (SinglePrediction pred : sortedPredictions)
            {
                // The comma goes before every entry but the first, so no separator trails the
                // string.
                if (counter != 0)
                {
                    sb.append(", ");
                }
                // if less than 1 minute, then append seconds instead of minutes
                if (Integer.parseInt(pred.getSeconds()) < 60)
                {
                    sb.append(pred.getSeconds()).append("s");
                }
                else
                {
                    sb.append(pred.getMinutes()).append("m"); // 10 minutes
                }
                counter++;
            }

            return sb.toString();
        }
        else
        {
            return "No predictions at this time.";
        }
    }

    /**
     * Sorts a copy ascending by seconds parsed as int, leaving the caller's list unchanged; a
     * seconds value that does not parse throws NumberFormatException, here and in
     * createPredictionStringFrom. Equal values compare as 0 and Collections.sort is stable, so
     * ties keep their input order.
     */
    public static List<SinglePrediction> getSorted(List<SinglePrediction> predictions)
    {
        List<SinglePrediction> sortedPredictions = new ArrayList<SinglePrediction>();
        sortedPredictions.addAll(predictions);
        Collections.sort(sortedPredictions, new Comparator<SinglePrediction>()
        {
            @Override
            public int compare(SinglePrediction lhs, SinglePrediction rhs)
            {
                return (Integer.parseInt(lhs.getSeconds()) > Integer.parseInt(rhs.getSeconds())) ? 1
                    : (Integer.parseInt(lhs.getSeconds()) < Integer.parseInt(rhs.getSeconds())) ? -1 : 0;
            }

        });
        return sortedPredictions;
    }
}
