/*
 * Holds one question action as Gson fills it from JSON. The fields are private and have getters
 * only, so values reach an instance through deserialization alone. PhotoOptions nests two
 * PhotoSize bounds, and AwsOptions holds only a bucket name.
 */
package com.weldelin.jakpat.entities;

import java.util.List;

/**
 * A question action sent by the survey page (install_app, upload_photo, link, youtube), read
 * with the snake_case Gson; the aws and photo options are filled for upload_photo only.
 */
public class QuestionActionEntity {
    private String actionType;
    private String url;
    /**
     * Numbers missing from the JSON stay 0.
     */
    private int surveyId;
    private int questionId;
    /**
     * Strings and nested objects missing from the JSON stay null, so callers must check awsOptions
     * and photoOptions before using them.
     */
    private AwsOptions awsOptions;
    private PhotoOptions photoOptions;

    public String getActionType() {
        return actionType;
    }

    public String getUrl() {
        return url;
    }

    public int getSurveyId() {
        return surveyId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public AwsOptions getAwsOptions() {
        return awsOptions;
    }

    public PhotoOptions getPhotoOptions() {
        return photoOptions;
    }

    public static class AwsOptions {
        private String bucket;

        public String getBucket() {
            return bucket;
        }
    }

    public static class PhotoOptions {
        private String photoSource;
        /**
         * Missing counts read as 0, so a page that sends neither tag count gives both as 0.
         */
        private int minTag;
        private int maxTag;
        private String predictive;
        /**
         * When the key is missing this is null rather than an empty list.
         */
        private List<String> predictiveText;
        /**
         * Booleans missing from the JSON read as false.
         */
        private boolean enableTag;
        private boolean enableNewTag;
        private int maxFileSize;
        /**
         * Either bound is null when the page sends none.
         */
        private PhotoSize maxSize;
        private PhotoSize minSize;

        public String getPhotoSource() {
            return photoSource;
        }

        public int getMinTag() {
            return minTag;
        }

        public int getMaxTag() {
            return maxTag;
        }

        public String getPredictive() {
            return predictive;
        }

        public List<String> getPredictiveText() {
            return predictiveText;
        }

        public boolean isEnableTag() {
            return enableTag;
        }

        public boolean isEnableNewTag() {
            return enableNewTag;
        }

        public int getMaxFileSize() {
            return maxFileSize;
        }

        public PhotoSize getMaxSize() {
            return maxSize;
        }

        public PhotoSize getMinSize() {
            return minSize;
        }
    }

    /**
     * A size limit of the photo; operation tells how the page compares it.
     */
    public static class PhotoSize {
        /**
         * Missing sizes read as 0 and a missing operation as null.
         */
        private int width;
        private int height;
        private String operation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getOperation() {
            return operation;
        }
    }
}
