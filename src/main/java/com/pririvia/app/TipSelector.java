/*
 * Chooses a driving tip. chooseTipIndex turns the trip scores into a category index, and TipStore
 * maps that index to a category name and returns a random tip from that category. When no
 * vocabulary is loaded, a fixed general tip is returned instead.
 */
package com.pririvia.app;

import android.content.Context;

import com.pririvia.v3.model.TripHint;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TipSelector {
    public static TripHint pickTip(Context context, int total, int[] scores, int extraScore1, int extraScore2) {
        TipStore vocab = AppManager.getInstance().getState().getSettings().getVocabulary(context);
        // A fixed general tip is returned when settings provide no vocabulary.
        if (vocab == null) {
            return new TripHint("General tip", "Be careful while driving!");
        }

        int index = chooseTipIndex(total, scores, extraScore1, extraScore2);
        return vocab.randomTip(index);
    }

    /**
     * Needs scores.length >= 3. With 6 scores, modScores has 5 slots: scores[0..2] are copied,
     * extraScore1 goes to slot 3 and extraScore2 to slot 4. A total above 85 gives -1, which maps to
     * "no_problem".
     */
    private static int chooseTipIndex(int total, int[] scores, int extraScore1, int extraScore2) {
        int index = -1;
        if (total > 85) {
            index = -1;
        } else {
            int[] best = {0, 0};
            int[] modScores = new int[scores.length - 1];
            // Copies scores.length - 3 entries, so the last three input scores are never read.
            System.arraycopy(scores, 0, modScores, 0, scores.length - 3);
            modScores[scores.length - 3] = extraScore1;
            modScores[scores.length - 2] = extraScore2;

            best[0] = indexOfMin(modScores);
            // Blanking the first minimum lets the second search find the next lowest. Ties go to
            // the earlier index. For example, {70,60,90,60,100} gives best[0]=1, then best[1]=3.
            modScores[best[0]] = Integer.MAX_VALUE;
            best[1] = indexOfMin(modScores);

            // When the runner-up is a perfect 100, both choices use the weakest score. For
            // example, {50,100,100,100,100} makes best[1]=0.
            if (modScores[best[1]] == 100) {
                best[1] = best[0];
            }

            Random rand = new Random();
            // This gives 0 or 1 with equal chance, because 50 of the 100 values are even.
            int pick = rand.nextInt(100) % 2;
            index = best[pick];
        }
        return index;
    }

    private static int indexOfMin(int[] scores) {
        // Starts at MAX_VALUE with a strict less-than, so an empty or all-MAX array returns index
        // 0.
        int min = Integer.MAX_VALUE;
        int minIndex = 0;

        for (int i = 0; i < scores.length; i++) {
            if (scores[i] < min) {
                min = scores[i];
                minIndex = i;
            }
        }
        return minIndex;
    }

    public static class TipStore {
        /**
         * Filled from the JSON "tips" object, keyed by category name.
         */
        @SerializedName("tips")
        private HashMap<String, ArrayList<TripHint>> tipsByCategory;
        private Random random;

        private TipStore() {
            random = new Random();
        }

        public TripHint randomTip(int index) {
            String category = categoryName(index);
            ArrayList<TripHint> categoryTips = tipsByCategory.get(category);
            // Requires that the category's list exists and is non-empty.
            return categoryTips.get(random.nextInt(categoryTips.size()));
        }

        private String categoryName(int index) {
            String category;
            // Indices 0 to 5 map to named categories; any other value, including -1, maps to
            // "no_problem". With six scores, chooseTipIndex yields only 0 to 4 or -1.
            switch (index) {
                case 0:
                    category = "accel";
                    break;
                case 1:
                    category = "brake";
                    break;
                case 2:
                    category = "corner";
                    break;
                case 3:
                    category = "high_speed";
                    break;
                case 4:
                    category = "phone_use";
                    break;
                case 5:
                    category = "phone_call";
                    break;
                default:
                    category = "no_problem";
                    break;
            }
            return category;
        }
    }
}
