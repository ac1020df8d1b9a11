package com.synolio.comm.Async;

/**
 * 비동기 쓰레드에 대한 콜백
 *
 * @param <T> 처리 작업에 대한 결과 타입
 *
 * */
public interface AsyncCallback<T> {

    /**
     * 비동기 쓰레드를 사용하여 유닛작업을 완료한 후 호출
     *
     */
    public void onResult(T result);

    /**
     * Unit 작업중 예외발생
     *
     */
    public void exceptionOccured(String string, Exception exception);

    /**
     * Unit 작업중 cancelled가 되었을 때.
     */
    public void cancelled();

    /**
     * Leaves exceptionOccured and cancelled as no-ops, so a subclass only has to implement
     * onResult; errors and cancellation are ignored unless overridden.
     */
    public abstract static class Base<T> implements AsyncCallback<T> {

        /**
         * Unit 작업 중 예외발생시 호출될 콜백
         * @param string
         * @param exception
         */
        @Override
        public void exceptionOccured(String string, Exception exception) {
        }

        /**
         * Unit 작업 중 cancelled시 호출될 콜백
         */
        @Override
        public void cancelled() {
        }
    }
}
