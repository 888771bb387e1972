package info.telvavo.opensignalsmobile.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.telvavo.opensignalsmobile.enums.HelpOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * One question of the help screens and its answer.
 */
public class FAQObject {

    /**
     * The questions of every help topic, kept in assets as a JSON object keyed by topic.
     */
    private static final String FAQ_FILE = "faq.json";

    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public static Map<HelpOptions, List<FAQObject>> load(Context context) throws IOException {
        Type type = new TypeToken<Map<HelpOptions, List<FAQObject>>>() {}.getType();
        try (Reader reader = new InputStreamReader(context.getAssets().open(FAQ_FILE), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
