import { PolymerElement, html } from '@polymer/polymer/polymer-element.js';

/**
 * <ifactory-beforeunload>: tells IFBeforeUnload when the page is about to be left, and asks the browser to
 * confirm leaving it.
 */
class IfactoryBeforeunload extends PolymerElement {
  static get template() {
    return html``;
  }

  static get is() {
    return 'ifactory-beforeunload';
  }

  initListener() {
    this._listener = event => {
      this.$server.unloadAttempted(false);
      event.preventDefault();
      event.returnValue = '';
    };
    window.addEventListener('beforeunload', this._listener);
  }

  removeListener() {
    window.removeEventListener('beforeunload', this._listener);
  }

  sendSyncCloseWindow() {
    this.removeListener();
    window.close();
  }
}

customElements.define(IfactoryBeforeunload.is, IfactoryBeforeunload);
