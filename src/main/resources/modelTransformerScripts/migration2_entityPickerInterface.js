// Visual model version 2: entity pickers name entities by their own properties; the rules of this model format are already so, only the version moves on
(function (json) {
  var model = JSON.parse(json);
  if ((model.version || 0) >= 2) return json;
  model.version = 2;
  return JSON.stringify(model);
})
